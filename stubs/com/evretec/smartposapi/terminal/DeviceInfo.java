// Stand-in for the evretec terminal SDK's DeviceInfo: the terminal information type, passed through only.
package com.evretec.smartposapi.terminal;

public class DeviceInfo {
}
