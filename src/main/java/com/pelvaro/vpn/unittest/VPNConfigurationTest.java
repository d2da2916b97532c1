/*
 * Builds a fixed 242-byte configuration buffer, or wraps bytes from the caller, and parses it with
 * VPNConfigCommandV16. runtest logs the parsed major and minor versions, server build version,
 * route list, suffix list and home page. It checks no results, so a reader has to judge the output
 * from the log.
 */
package com.pelvaro.vpn.unittest;

import com.pelvaro.vpn.config.VPNConfigCommandV16;

import java.nio.ByteBuffer;
import java.util.logging.Logger;

public class VPNConfigurationTest {

	private static final Logger LOGGER = Logger
			.getLogger(VPNConfigurationTest.class.getName());
	/**
	 * This buffer always comes from ByteBuffer.wrap, so it is array-backed and runtest can pass
	 * cfg.array() straight to the parser.
	 */
	ByteBuffer cfg;

	/*
	 * Builds a sample configuration packet for parsing.
	 */
	public VPNConfigurationTest() {
		// Any offset not set below stays zero, and the parser sees the whole array, including the
		// trailing zeros.
		byte[] data = new byte[242];

		data[0] = 1;
		data[2] = 6;

		data[4] = (byte) 0x82; // major version
		data[5] = (byte) 0x82; // minor version

		data[6] = 9;
		data[7] = 8;
		data[8] = 1;

		data[12] = 10;
		data[13] = 0x66;
		data[14] = (byte) 0xff;
		data[15] = 0x30;

		data[23] = 3;
		data[24] = 5;
		data[28] = 2;
		data[30] = 1;
		data[34] = 32;

		data[44] = 57;
		data[45] = 46;
		data[46] = 50;
		data[47] = 46;
		data[48] = 53;
		data[49] = 53;
		data[50] = 46;
		data[51] = 52;

		data[53] = 97;
		data[54] = 110;
		data[55] = 97;
		data[56] = 110;
		data[57] = 100;
		data[58] = 107;

		data[62] = 3;

		data[68] = 102;
		data[69] = 10;
		data[70] = (byte) 0xff;
		data[71] = (byte) 0xff;
		data[72] = 102;
		data[73] = 10;
		data[74] = 1;
		data[76] = (byte) 0xff;
		data[77] = (byte) 0xff;

		data[82] = 1;

		data[89] = 10;
		data[90] = (byte) 0xff;
		data[91] = (byte) 0xff;
		data[92] = (byte) 0xff;
		data[93] = 10;
		data[94] = 1;
		data[96] = (byte) 0xff;
		data[97] = (byte) 0xff;

		data[102] = 2;

		data[109] = 10;
		data[110] = (byte) 0xff;
		data[111] = (byte) 0xff;
		data[112] = (byte) 0xff;
		data[113] = 10;
		data[114] = 1;
		data[116] = (byte) 0xff;
		data[117] = (byte) 0xff;

		data[122] = 1;

		data[128] = 30;
		data[129] = -84;
		data[130] = (byte) 0xff;
		data[131] = (byte) 0xff;
		data[132] = 30;
		data[133] = -84;
		data[134] = 1;
		data[136] = (byte) 0xff;
		data[137] = (byte) 0xff;

		data[142] = 2;

		data[148] = 30;
		data[149] = -84;
		data[150] = (byte) 0xff;
		data[151] = (byte) 0xff;
		data[152] = 30;
		data[153] = -84;
		data[154] = 1;
		data[156] = (byte) 0xff;
		data[157] = (byte) 0xff;

		data[162] = 99;
		data[163] = 105;
		data[164] = 116;
		data[165] = 114;
		data[166] = 105;
		data[167] = 116;
		data[168] = 101;
		data[169] = 46;
		data[170] = 110;
		data[171] = 101;
		data[172] = 116;

		data[174] = 101;
		data[175] = 110;
		data[176] = 103;
		data[177] = 105;
		data[178] = 110;
		data[179] = 101;
		data[180] = 101;
		data[181] = 114;
		data[182] = 105;
		data[183] = 110;
		data[184] = 103;
		data[185] = 46;
		data[186] = 110;
		data[187] = 101;
		data[188] = 116;
		data[189] = 115;
		data[190] = 99;
		data[191] = 97;
		data[192] = 108;
		data[193] = 101;
		data[194] = 114;
		data[195] = 46;
		data[196] = 99;
		data[197] = 111;
		data[198] = 109;

		data[200] = 0x68;
		data[201] = 0x74;
		data[202] = 0x74;
		data[203] = 0x70;
		data[204] = 0x73;
		data[205] = 0x3a;
		data[206] = 0x2f;
		data[207] = 0x2f;
		data[208] = 0x62;
		data[209] = 0x6c;
		data[210] = 0x72;
		data[211] = 0x72;
		data[212] = 0x65;
		data[213] = 0x63;
		data[214] = 0x65;
		data[215] = 0x69;
		data[216] = 0x76;
		data[217] = 0x65;
		data[218] = 0x72;
		data[219] = 0x2e;
		data[220] = 0x63;
		data[221] = 0x69;
		data[222] = 0x74;
		data[223] = 0x72;
		data[224] = 0x69;
		data[225] = 0x74;
		data[226] = 0x65;
		data[227] = 0x2e;
		data[228] = 0x6e;
		data[229] = 0x65;
		data[230] = 0x74;

		data[232] = 3;
		// Character literals can go into byte slots without a cast because they are constants that
		// fit in a byte.
		data[233] = 'c';
		data[234] = 'o';
		data[235] = 'n';
		data[236] = 'f';
		data[237] = '.';
		data[238] = 'e';
		data[239] = 'x';
		data[240] = 'e';

		// wrap shares the array rather than copying it, so runtest hands the parser this same
		// 242-byte array.
		cfg = ByteBuffer.wrap(data);
	}

	/**
	 * Lets a caller parse captured bytes instead of the sample. The array is wrapped, not copied,
	 * so changes the caller makes to it before runtest are seen by the parser.
	 */
	public VPNConfigurationTest(byte[] data) {
		this.cfg = ByteBuffer.wrap(data);
	}
	
	public void runtest(){
		// The parser gets the whole backing array whatever the buffer's position or limit, since
		// array() ignores both.
		VPNConfigCommandV16 newconfig = new VPNConfigCommandV16(
				cfg.array(), "0");
		int majorversion = newconfig.getMajorVersion();
		int minorversion = newconfig.getMinorVersion();
		LOGGER.info("ServerBuildVer = "
				+ newconfig.getServerBuildVersion());
		LOGGER.info("MajorVer = " + majorversion + " :MinorVer = "
				+ minorversion);
		LOGGER.info("RouteList = " + newconfig.getRoutesList());
		LOGGER.info("Suffixes = " + newconfig.getSuffixList());
		LOGGER.info("AppHomePage = " + newconfig.getAppHomePage());
	}
}
