/*
 * Runs a game-play flow against the TPI engine: it authenticates, loads the games for this device,
 * lets the user pick one, logs into that game, then hands it to a RequestGamePlay dialog and shows
 * the outcome. Each step starts the next from its listener (TPILogin, TPIGetGames, setupList,
 * onGameSelected, showGameScreen, showPlayResult), so the requests always run in that order. The
 * shared wait dialog is shown before each request and hidden in its callback. The bussy flag keeps
 * a second game from being started while one is in progress. Result code 902 means cancel and 903
 * means back.
 */
package dcs.mPOS.functions;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import dcs.mPOS.R;
import dcs.mPOS.class_folder.Function;
import dcs.mPOS.class_folder.Game;
import dcs.mPOS.class_folder.GamePlayResponse;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.class_folder.TPIAuthResponse;
import dcs.mPOS.dataAdapter.GamesAdapter;
import dcs.mPOS.eventListeners.TPIAuthListener;
import dcs.mPOS.eventListeners.TPIGameListListener;
import dcs.mPOS.eventListeners.TPIGameLoginListener;
import dcs.mPOS.eventListeners.TPIGamePlayListener;
import dcs.mPOS.fragments.RequestGamePlay;
import dcs.mPOS.httpRequest.TPIGetAuth;
import dcs.mPOS.httpRequest.TPIGetGames;
import dcs.mPOS.httpRequest.TPILoginGames;
import dcs.mPOS.utils.DcsSacoaUtils;
import dcs.mPOS.utils.MLog;

import java.util.ArrayList;

public class GamePlay extends FragmentActivity {

    private ProgressDialog pDialog;
    private MLog mLog;
    private TextView lbl_info;
    private ArrayList<Game> lstGames;
    private GamesAdapter mAdapter;
    private ListView viewListGames;
    /**
     * Set to true by a list tap and cleared when the game login fails or when the play dialog
     * reports back; while it is true, further taps are only logged.
     */
    private Boolean bussy = false;
    private Function mFunction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DcsSacoaUtils.changeLanguage(getApplicationContext(), PosConfig.Language);

        setContentView(R.layout.func_game_play_layout);

        // Setup only happens when the screen already has the configured orientation; otherwise the
        // orientation is requested and nothing else is built in this pass.
        if (DcsSacoaUtils.getScreenOrientation(GamePlay.this) == PosConfig.ORIENTATION) {

            lbl_info = (TextView) findViewById(R.id.lbl_info);
            viewListGames = (ListView) findViewById(R.id.viewListGames);

            mLog = new MLog(getApplicationContext(), PosConfig.LOG_LEVEL, getClass().getSimpleName());

            //Create the wait dialog
            setWaitDialog();

            lstGames = new ArrayList<Game>();

            try {
                // If the intent has no extras, b is null and the next line throws; the catch below
                // then shows error_function_stop.
                Bundle b = getIntent().getExtras();
                mFunction = (Function) b.getSerializable("function");

                if(mFunction == null) {
                    showInfo(false, "error_function_stop");
                    mLog.e("Error Starting Function, Empty Function Intent.");
                    return;
                }

                // Without an enabled TPI configuration no request is sent and the screen stays on
                // the error message.
                if (!PosConfig.glb_tpiConfig.enabled) {
                    showInfo(false, "tpi_error_config_missing");
                    mLog.e("Game Play Function Is Disabled. Configuration Missing.");
                    return;
                } else {
                    TPILogin();
                }
            } catch (Exception e) {
                showInfo(false, "error_function_stop");
                mLog.e("Error Starting Function. " + e.toString());
                return;
            }

        } else {
            setRequestedOrientation(PosConfig.ORIENTATION);
        }
    }

    @Override
    public void onBackPressed() {
        // 903 tells the calling activity that the user went back instead of cancelling (902).
        setResult(903);
        mLog.i("Back Button Pressed, Switching To Previous Activity");
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
          // The dialog is dismissed rather than hidden so its window does not outlive the
          // activity, and it is nulled so later callbacks' showDialog and hideDialog calls do
          // nothing.
          if(pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
        super.onStop();
    }

    /**
     * Authenticates the employee and, only when authorized, stores empId and token in the shared
     * PosConfig.glb_tpiConfig before loading the game list.
     */
    private void TPILogin() {
        showDialog();
        TPIGetAuth tpiAuthRequest = new TPIGetAuth();
        tpiAuthRequest.setListener(new TPIAuthListener() {
            @Override
            public void onRequestFinish(Boolean success, String errMsg, TPIAuthResponse data) {
                GamePlay.this.hideDialog();

                // A failed request and a rejected login both show error_function_stop; only the
                // log tells them apart.
                if (!success) {
                    GamePlay.this.mLog.e("TPI Auth Failed: " + errMsg);
                    GamePlay.this.showInfo(false, "error_function_stop");
                } else {
                    if (data.authorized) {
                        PosConfig.glb_tpiConfig.empId = data.empId;
                        PosConfig.glb_tpiConfig.token = data.token;
                        GamePlay.this.mLog.d("TPI Login Success For Emp ID:" + data.empId);
                        GamePlay.this.showInfo(true, "lbl_title_engine_connected");
                        GamePlay.this.TPIGetGames();
                    } else {
                        GamePlay.this.mLog.e("TPI Login Failed Failed: " + data.errorMsg + " Code: " + data.errorCode);
                        GamePlay.this.showInfo(false, "error_function_stop");
                    }
                }
            }
        });
        tpiAuthRequest.execute();
    }

    /**
     * Loads the games for this device and passes them to setupList.
     */
    private void TPIGetGames() {
        showDialog();
        TPIGetGames getGames = new TPIGetGames();
        getGames.setListener(new TPIGameListListener() {
            @Override
            public void onRequestFinish(Boolean success, String errMsg, ArrayList<Game> gameList) {
                GamePlay.this.hideDialog();

                if (!success) {
                    GamePlay.this.mLog.e("TPI Get Games Failed: " + errMsg);
                    GamePlay.this.showInfo(false, "tpi_error_get_games_failed");
                } else {
                    // A null or empty list is treated as no games configured for this device, and
                    // the list view keeps whatever it showed before.
                    if(gameList == null || gameList.size() == 0) {
                        GamePlay.this.mLog.e("No Games Defined for mPos : " + PosConfig.glb_Device.deviceName);
                        GamePlay.this.showInfo(false, "tpi_error_games_missing");
                        return;
                    }

                    GamePlay.this.showInfo(true, "tpi_error_get_games_success");
                    GamePlay.this.mLog.d("Game List Loaded");
                    GamePlay.this.setupList(gameList);
                }
            }
        });
        getGames.execute();
    }

    public void btnCancel(View v){
        mLog.d("Function Aborted by User.");
        setResult(902);
        finish();
    }

    /**
     * Called from the list click listener after bussy has been set to true. On success bussy stays
     * true until the play dialog reports back; on failure it is cleared here so another game can
     * be picked.
     */
    public void onGameSelected(final Game selectedGame) {
        showDialog();

        mLog.d("Game ID: " + selectedGame.nodeId.toString() + "Selected. Starting Login");
        TPILoginGames loginGames = new TPILoginGames(selectedGame.nodeId);
        loginGames.setListener(new TPIGameLoginListener() {
            @Override
            public void onRequestFinish(Boolean success, String errMsg, Game game) {
                GamePlay.this.hideDialog();

                if (!success) {
                    GamePlay.this.mLog.e("TPI Login Games Failed: " + errMsg);
                    GamePlay.this.showInfo(false, "tpi_login_game_error");
                    GamePlay.this.bussy = false;
                } else {

                    GamePlay.this.showInfo(true, "tpi_login_game_success");
                    // The dialog gets the Game returned by the login, with the list item's name
                    // and price copied onto it.
                    game.name = selectedGame.name;
                    game.price = selectedGame.price;

                    GamePlay.this.showGameScreen(game);
                }
            }
        });
        loginGames.execute();
    }

    public void showGameScreen(Game game) {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentManager fragMgr = getSupportFragmentManager();
        FragmentTransaction ft = fragMgr.beginTransaction();
        Fragment prev = fragMgr.findFragmentByTag("RequestGamePlay");
        if (prev != null) {
            ft.remove(prev);
        }

        RequestGamePlay swipeCard = new RequestGamePlay();
        Bundle args = new Bundle();
        args.putSerializable("game", game);

        // Whatever the outcome, bussy is cleared so the list accepts taps again. A failure resets
        // the prompt and shows a toast; a success goes to showPlayResult.
        swipeCard.setResultListener(new TPIGamePlayListener() {
            @Override
            public void onRequestFinish(Boolean success, String errMsg, GamePlayResponse gpResult) {


                GamePlay.this.bussy = false;

                if (!success) {
                    GamePlay.this.showInfo(true, "lbl_title_chose_game");
                    Toast.makeText(getApplicationContext(), "Game Play Failed", Toast.LENGTH_SHORT).show();
                    GamePlay.this.mLog.e("Game Play Failed. Err: " + errMsg);
                } else {
                    GamePlay.this.showPlayResult(gpResult);
                }
            }
        });
        swipeCard.setArguments(args);
        swipeCard.show(ft, "RequestGamePlay");
    }

    /**
     * lstGames is replaced by the given list and the adapter is built on it, so click positions
     * index the same list the adapter shows.
     */
    public void setupList(final ArrayList<Game> games) {
        try {
            lstGames = games;
            mAdapter = new GamesAdapter(this, lstGames);
            viewListGames.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
            showInfo(true, "lbl_title_chose_game");
        } catch (Exception e) {
            showInfo(false, "error_function_stop");
            mLog.e("Error Loading Games List View : " + e.getMessage());
        }

        // The click listener is attached even when building the adapter threw.
        viewListGames.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Ignores taps while a login or play is still running, so only one game can be
                // started at a time.
                if (!bussy) {
                    bussy = true;
                    GamePlay.this.onGameSelected(lstGames.get(position));
                } else {
                    mLog.e("Game ID: " + lstGames.get(position).nodeId.toString() + "Selected, BUT system Bussy Login");
                }
            }
        });
    }

    private void showPlayResult(GamePlayResponse response) {
        // On success the list is hidden, the banner turns green and the activity closes by itself
        // after 2000 ms. On failure the banner turns red with the server's text, and the list
        // stays visible so another game can be picked.
        if (response.playSuccess) {
            viewListGames.setVisibility(View.INVISIBLE);
            lbl_info.setBackgroundColor(Color.GREEN);
            lbl_info.setTextColor(Color.BLACK);
            showInfo(true, "tpi_game_play_success");
            mLog.d("Game Play Success. Card: " + response.card.cardNro + " On Gam e ID: " + response.gameId);
            autoClose(2000);
        } else { //failed
            lbl_info.setBackgroundColor(Color.RED);
            lbl_info.setTextColor(Color.WHITE);
            lbl_info.setText(response.displayText);
            mLog.d("Game Play Failed. Card: " + response.card.cardNro + " On Gam e ID: " + response.gameId + " Response: " + response.displayText);
        }
    }

    /**
     * msg is a string resource name resolved by DcsSacoaUtils.getResourceString. Only the text
     * colour changes, black for success and red for failure, so any background set by
     * showPlayResult stays.
     */
    private void showInfo(Boolean succes, String msg) {
        if (succes) {
            lbl_info.setTextColor(Color.BLACK);
        } else {
            lbl_info.setTextColor(Color.RED);
        }

        lbl_info.setText(DcsSacoaUtils.getResourceString(msg, this));
    }

    /**
     * Builds the one indeterminate, non-cancelable dialog that every request reuses through
     * showDialog and hideDialog.
     */
    public void setWaitDialog() {
        if (pDialog != null) {
            pDialog = null;
        }
        pDialog = new ProgressDialog(this);
        pDialog.setTitle(DcsSacoaUtils.getResourceString("loading_data", this));
        pDialog.setMessage(DcsSacoaUtils.getResourceString("please_wait", this));
        pDialog.setIndeterminate(true);
        pDialog.setCancelable(false);
    }

    /**
     * Only onFinish matters; with a 1000 ms tick and time_ms 2000, finish() runs about two seconds
     * after start and onTick does nothing.
     */
    private void autoClose(int time_ms) {
        new CountDownTimer(time_ms, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                mLog.d("autoClose Executed");
                finish();
            }
        }.start();
    }

    /**
     * Does nothing once onStop has released the dialog.
     */
    private void showDialog() {
        if(this.pDialog != null) {
            this.pDialog.show();
        }
    }

    /**
     * hide() keeps the dialog so the next request can show it again.
     */
    private void hideDialog() {
        if(this.pDialog != null) {
            this.pDialog.hide();
        }
    }
}
