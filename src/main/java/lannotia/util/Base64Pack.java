/*
 * Turns an int into digits of a 64-letter alphabet and back, reading its 32 bits as unsigned so
 * that negative values also round-trip.
 */
package lannotia.util;

//数値を区切り文字を含まない短い文字列に詰めるクラスです．
public class Base64Pack {

	//64進の数字です．Aが0です．
	private static final String DIGITS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	//base64pack:intの32ビットを符号なしの64進で返します．0は"A"，-1は"D/////"です．
	public static String base64pack(int value){
		// The mask into a long makes -1 read as 4294967295, hence its six digits.
		long rest = value & 0xffffffffL;
		StringBuffer result = new StringBuffer();
		do{
			result.insert(0, DIGITS.charAt((int)(rest % 64)));
			rest /= 64;
		}while(rest > 0);
		return result.toString();
	}
	//base64unpack:base64packの文字列をintに戻します．空文字や64進の数字でない文字はNumberFormatExceptionです．
	public static int base64unpack(String str){
		if(str.length() == 0) throw new NumberFormatException("empty");
		int result = 0;
		for(int i=0;i<str.length();i++){
			int digit = DIGITS.indexOf(str.charAt(i));
			if(digit < 0) throw new NumberFormatException(str);
			// Int overflow wraps here, which is how a six-digit form such as D///// comes back to
			// -1.
			result = result * 64 + digit;
		}
		return result;
	}

}
