/*
 * Static helpers that read advertisement bytes at fixed offsets, build the upper-case id strings
 * used as map keys, and turn an RSSI into an estimated distance. Apart from the two battery
 * helpers, the parsers do no length checks, so a short array throws
 * ArrayIndexOutOfBoundsException.
 */
package com.pelvinor.sdk.service;

import com.pelvinor.sdk.controller.CyPhy;
import com.pelvinor.sdk.utility.Constants;

import java.util.Locale;

public class Utility {
	/**
	 * Left-pads with zeros to size and leaves longer strings unchanged, e.g. ("42", 5) gives
	 * "00042".
	 */
	private static String fillZero(String s, int size) {
		StringBuilder sb = new StringBuilder();
		if (s.length() < size) {
			int zeros = size - s.length();
			int i = 0;
			for (; i < zeros; i++) {
				sb.append("0");
			}
		}

		sb.append(s);
		return sb.toString();
	}

	private static String To2HexStr(byte b) {
		StringBuilder sb = new StringBuilder();
		if ((b & 0xFF) <= 0x0F) {
			sb.append("0");
			sb.append(Integer.toHexString(b & 0xFF));
			return sb.toString();
		} else
			return Integer.toHexString(b & 0xFF);
	}

	/**
	 * Pads major and minor to five digits and upper-cases the result, e.g. ("u", "1", "23") gives
	 * "U_00001_00023".
	 */
	public static String getBeaconEncryptedID(String uuid, String major,
			String minor) {
		StringBuilder sb = new StringBuilder();
		sb.append(uuid).append("_").append(fillZero(major, 5)).append("_")
				.append(fillZero(minor, 5));
		return sb.toString().toUpperCase(Locale.US);
	}

	/**
	 * txPower and type do not affect the result. The divisor comes from the first case-sensitive
	 * substring match on CyPhy.deviceManufacturer, defaulting to -62. With -62, an rssi of -62
	 * gives a ratio of 1.0, so 0.42093 + 0.54992 = 0.97085. An rssi of -31 gives 0.5^10, about
	 * 0.000977.
	 */
	public static double calculateDistance(int txPower, double rssi, int type) {
		if (rssi == 0) {
			return -1.0; // if we cannot determine accuracy, return -1.
		}

		double ratio = rssi * 1.0 / -62;
		if (CyPhy.deviceManufacturer == null) {
			ratio = rssi * 1.0 / -62;
		} else {
			if (CyPhy.deviceManufacturer.contains("HUAWEI")) {
				ratio = rssi * 1.0 / -66;
			} else if (CyPhy.deviceManufacturer.contains("HMD") || CyPhy.deviceManufacturer.contains("nokia")) {
				ratio = rssi * 1.0 / -65;
			} else if (CyPhy.deviceManufacturer.contains("HTC")) {
				ratio = rssi * 1.0 / -65;
			} else if (CyPhy.deviceManufacturer.contains("asus")) {
				ratio = rssi * 1.0 / -65;
			} else if (CyPhy.deviceManufacturer.contains("samsung")) {
				ratio = rssi * 1.0 / -64.5;
			} else if (CyPhy.deviceManufacturer.contains("Xiaomi")) {
				ratio = rssi * 1.0 / -61;
			} else if (CyPhy.deviceManufacturer.contains("LG")) {
				ratio = rssi * 1.0 / -61.5;
			} else {
				ratio = rssi * 1.0 / -62;
			}
		}

		if (ratio < 1.0) {
			return Math.pow(ratio, 10);
		} else {
			return (0.42093) * Math.pow(ratio, 6.9476) + 0.54992;
		}
	}

	/**
	 * In NAV_N12DBM mode the profile's estimate is returned directly. Otherwise the divisor is
	 * -65, so an rssi of -65 gives 1.6 + 0.111 = 1.711, and -78 gives a ratio of 1.2, so 1.6 *
	 * 2.985984 + 0.111 ≈ 4.889.
	 */
	public static double calculateNavDistance(int txPower, double rssi, int type) {
		if (rssi == 0) {
			return -1.0; // if we cannot determine accuracy, return -1.
		}

		if(Constants.PUSHMODE == Constants.PushMode.NAV_N12DBM){			
			return Constants.mProfile.estimatedDistance(rssi);
		}

		double ratio = rssi * 1.0 / -65;

		if (ratio < 1.0) {
			return Math.pow(ratio, 10);
		} else {
			return (1.6) * Math.pow(ratio, 6) + 0.111;
		}
	}

	public static class BeaconParser {
		public static String getMeasuredPowerFromByteArray(byte[] bytes) {
			// Byte 29 as a signed value, so 0xC5 gives "-59".
			return String.valueOf(bytes[29]);
		}

		public static int getMajorFromByteArray(byte[] bytes) {
			int dataA = bytes[25] & 0xFF;
			int dataB = bytes[26] & 0xFF;
			// Big-endian 16 bits from bytes 25 and 26, so 0x01, 0x02 gives 258.
			return (dataA << 8) + dataB;
		}

		public static int getMinorFromByteArray(byte[] bytes) {
			int dataC = bytes[27] & 0xFF;
			int dataD = bytes[28] & 0xFF;
			return (dataC << 8) + dataD;
		}

		// this function will check and make sure it is a CyPhy Beacon, not just
		// any other random iBeacon.
		public static boolean isCyPhyBeaconFromByteArray(byte[] bytes,
				int major, int minor) {
			// Compares the given major and minor with a second pair at bytes 38 to 41; true only
			// if both match.
			int dataA = bytes[38] & 0xFF;
			int dataB = bytes[39] & 0xFF;
			int majorBeacon = (dataA << 8) + dataB;

			int dataC = bytes[40] & 0xFF;
			int dataD = bytes[41] & 0xFF;
			int minorBeacon = (dataC << 8) + dataD;

			return major == majorBeacon && minor == minorBeacon;
		}

		public static int getBatteryFromByteArray(byte[] bytes, int manufacturer) {

			// only 62-byte advertisements carry a battery level
			if (bytes.length == 62) {
				// Manufacturer 0 reads byte 37; any other value reads byte 57.
				if (manufacturer == 0) {
					return bytes[37] & 0xFF;
				}
				return bytes[57] & 0xFF;

			} else {
				return -1;
			}
		}

		// get uuid from byte array specifically for CyPhy Beacons.
		public static String getUuidFromByteArray(byte[] advertisedData) {
			byte[] bytes = new byte[16];
			for (byte i = 0; i < bytes.length; i++) {
				// Copies bytes 9 to 24, which are then formatted in 8-4-4-4-12 hex groups.
				bytes[i] = advertisedData[i + 9];
			}

			StringBuilder sb = new StringBuilder();
			sb.append(To2HexStr(bytes[0])).append(To2HexStr(bytes[1]))
					.append(To2HexStr(bytes[2])).append(To2HexStr(bytes[3]))
					.append("-").append(To2HexStr(bytes[4]))
					.append(To2HexStr(bytes[5])).append("-")
					.append(To2HexStr(bytes[6])).append(To2HexStr(bytes[7]))
					.append("-").append(To2HexStr(bytes[8]))
					.append(To2HexStr(bytes[9])).append("-")
					.append(To2HexStr(bytes[10])).append(To2HexStr(bytes[11]))
					.append(To2HexStr(bytes[12])).append(To2HexStr(bytes[13]))
					.append(To2HexStr(bytes[14])).append(To2HexStr(bytes[15]));
			return sb.toString();
		}
	}

	public static class EddystoneUIDParser {
		public static String getNameSpaceIdFromByteArray(byte[] bytes) {
			StringBuilder nameSpaceId = new StringBuilder();
			for (byte i = 0; i < 10; i++) {
				// Bytes 13 to 22 give 20 hex characters; the instance id below uses bytes 23 to 28
				// for 12 characters.
				nameSpaceId.append(To2HexStr(bytes[i + 13]));
			}
			return nameSpaceId.toString();
		}

		public static String getInstanceIdFromByteArray(byte[] bytes) {
			StringBuilder instanceId = new StringBuilder();
			for (byte i = 0; i < 6; i++) {
				instanceId.append(To2HexStr(bytes[i + 23]));
			}
			return instanceId.toString();
		}

		public static String getMeasuredPowerFromByteArray(byte[] bytes) {
			// Byte 12 as a signed value.
			return String.valueOf(bytes[12]);
		}

		public static int getBatteryFromByteArray(byte[] bytes) {
			// only 62-byte advertisements carry a battery level
			if (bytes.length == 62) {
				return bytes[34] & 0xFF;
			} else {
				return -1;
			}
		}

		public static String getEddystoneEncryptedID(String nameSpaceId,
				String instanceId) {
			StringBuilder sb = new StringBuilder();
			// Splits the 12-character instance id into two halves of six. A shorter instance id
			// throws StringIndexOutOfBoundsException.
			sb.append(nameSpaceId).append("_").append(instanceId.substring(0, 6))
					.append("_").append(instanceId.substring(6, 12));
			return sb.toString().toUpperCase(Locale.US);
		}
	}

}
