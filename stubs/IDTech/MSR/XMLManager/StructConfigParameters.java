// Stand-in for the IDTech UniMag SDK's StructConfigParameters: the auto-config result type, passed through only.
package IDTech.MSR.XMLManager;

public class StructConfigParameters {
}
