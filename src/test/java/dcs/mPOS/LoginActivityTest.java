package dcs.mPOS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dcs.mPOS.class_folder.PosConfig;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void cashierCardOpensTheSellingScreenWithPagesAndFunctions() {
        MainPOS pos = Run.sell(server, "300000").get();
        assertEquals("300000", PosConfig.glb_Cashier.cardNro);
        String screen = Run.lines(pos.getWindow().getDecorView()).toString();
        assertTrue(screen, screen.contains("Charge $10") && screen.contains("Card Transfer"));
    }
}
