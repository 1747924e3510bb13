/*
 * Static helpers that parse hex text into an int, pad strings, cut text at a marker, reformat a
 * space-separated title that ends in packed timestamp digits, and map camera counts and bit flags
 * to camera indexes. The methods share no state and do not call one another.
 */
package com.ixderia.welsen;

public class Utilities {
	public final static int PADDING_STYLE_PREFIX		= 0;
	public final static int PADDING_STYLE_SUBFIX		= 1;
	
	/**
	 * Pads the text with leading '0' to eight digits, then adds four hex pairs, each shifted into
	 * its byte position starting from the top byte. For example, "1A2B" becomes "00001A2B" and
	 * gives 6699. Only the first eight characters are read.
	 */
	public static int HexNumbericStringToInteger(String target) {
		int returnValue = 0;
		String convertTarget = new String();
		int i = 0;
		
		// 0으로 최소 8byte 형식에 맞춘다. (중간에 구분자가 없어서..)
		for(i=target.length();i<8;i++) {
			convertTarget += "0";
		}
		
		convertTarget += target;
		for(i=0;i<4;i++) {
			// Hex --> Integer (Byte)
			int divideNumber = Integer.parseInt(convertTarget.substring(i*2, (i+1)*2), 16);
			// Byte --> Integer
			divideNumber <<= ((3-i)*8);
			returnValue += divideNumber;
		}
		
		return returnValue;
	}
	
	/**
	 * A target already at or past length gets no padding. For example, ("7", '0', 3,
	 * PADDING_STYLE_PREFIX) gives "007".
	 */
	public static String String2PadString(String target, char padCharacter, int length, int paddingType) {
		int targetLength = target.length();
		int paddingCount = length-targetLength; // padString의 길이를 결정하는 변수
		String padString = "";
		
		for(int i=0;i<paddingCount;i++) {
			padString += padCharacter;
		}
		if(paddingType == PADDING_STYLE_PREFIX) { // prefix padding
			padString += target;
		}
		else if(paddingType == PADDING_STYLE_SUBFIX) { // subfix padding
			padString = target + padString;
		}
		return padString;
	}
	
	public static String Byte2String(byte[] target) {
		return new String(target);
	}
	
	public static String getCharacterLeft(String target, String point) {
		int pointIndex = target.indexOf(point);
		return target.substring(0, pointIndex);
	}
	
	/**
	 * Skips only one character at the match, so a point longer than one character leaves its tail
	 * in the result.
	 */
	public static String getCharacterRight(String target, String point) {
		int pointIndex = target.indexOf(point);
		return target.substring((pointIndex+1), target.length());
	}
	
	/**
	 * Splits on the first two spaces, then reads the third field two digits at a time as year,
	 * month, day, hour, minute and second, giving "name, camera yy/MM/dd hh:mm:ss".
	 */
	public static String convSaveImageTitleFormat(String source) {
		String returnValue = "";
		int index = source.indexOf(" ");
		int oldIndex = 0;
		String DVRName = source.substring(oldIndex,index);
		oldIndex = index+1;
		index = source.indexOf(" ",oldIndex);
		String CameraName = source.substring(oldIndex, index);
		oldIndex = index+1;
		index = source.length();
		String dateTime = source.substring(oldIndex, index);
		
		returnValue += DVRName + ", ";
		returnValue += CameraName;
		returnValue += " ";
		//year
		index = 0;
		returnValue += dateTime.substring(index, (index+=2))+"/";
		//month
		returnValue += dateTime.substring(index, (index+=2))+"/";
		//day
		returnValue += dateTime.substring(index, (index+=2))+" ";
		//hour
		returnValue += dateTime.substring(index, (index+=2))+":";
		//minute
		returnValue += dateTime.substring(index, (index+=2))+":";
		//second
		returnValue += dateTime.substring(index, (index+=2));
		
		return returnValue;
	}
	
	/**
	 * Sets the low maxCamera bits, so 4 gives binary 1111, or 15.
	 */
	public static int convAllCameraFlag(int maxCamera) {
	        
		int allCameraFlag = 0;

        for( int i = 0; i < maxCamera ; i++)
        {
            allCameraFlag |= (1 << i) ;
        }
        return allCameraFlag;
	}
	
	/**
	 * Lists the indexes of set bits from the lowest up, stopping after four hits or at bit 31, and
	 * unused slots stay 0. Flag 10 (binary 1010) gives {1, 3, 0, 0}. The loop never changes flag,
	 * so the flag == 0 test only stops an empty flag at once.
	 */
	public static int[] convCameraFlagToNumber(int flag) {
        int bit = 0;
        int[] result = new int[4];
        int resultCount = 0;
        
        int i = 0;
        while(true)
        {
        	bit = flag >>> i;
            if(bit%2 == 1)
            {
            	result[resultCount] = i ;
            	resultCount++;
            }
            if( resultCount == 4 || flag == 0 || i == 31) break;
            i++;
        }
        return result;
	}
	
	/**
	 * Same scan, but it keeps up to sixteen indexes.
	 */
	public static int[] convCameraFlagToNumber16(int flag) {
        int bit = 0;
        int[] result = new int[16];
        int resultCount = 0;
        
        int i = 0;
        while(true)
        {
        	bit = flag >>> i;
            if(bit%2 == 1)
            {
            	result[resultCount] = i ;
            	resultCount++;
            }
            if( resultCount == 16 || flag == 0 || i == 31) break;
            i++;
        }
        return result;
	}
}
