package br.com.tallevel.somaseg.hikvision;

public class CommonMethod {


	public static byte[] string2ASCII(String input, int length) {
		if (input == null || "".equals(input)) {
			return null;
		}

		char[] cs = input.toCharArray();
		
		byte[] b = new byte[length];

		for (int i = 0; i < length; i++) {
			if (i < cs.length) {
				b[i] = CommonMethod.char2ASCII(cs[i]);
			}
			else {
				b[i] = CommonMethod.char2ASCII((char) 0);
			}
		}

		return b;
	}
	
	public static String toValidString(String input) {
		String ResultString = input;
		
		String[] sop=ResultString.split("\u0000",2);
		ResultString=sop[0];
		
		return ResultString;
	}

    public static byte char2ASCII(char c) {
        return (byte) c;
    }
}
