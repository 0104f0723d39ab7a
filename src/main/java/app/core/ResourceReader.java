/*
 * Static helpers for reading bundled resources and a small pseudo-random generator. loadRaw reads
 * a resource byte by byte into a growing buffer, loadRawSized and readInto fill a fixed-length
 * array, and readLine yields the text lines GameBase reads for its string tables.
 */
package app.core;

public class ResourceReader {
	// resource loading
	public static byte[] loadRaw(Object cls,String name) {
		// The resource is looked up through the class of cls; any failure, including a missing
		// resource, returns null.
		java.io.InputStream is=cls.getClass().getResourceAsStream(name);
		java.io.ByteArrayOutputStream bos=new java.io.ByteArrayOutputStream();
		int b;
		try {
			do {
				if((b=is.read())!=-1) {
					bos.write(b);
				}
			} while(b!=-1);
			is.close();
			bos.close();
		} catch(Exception e) { 
			System.out.println("loadRAW ("+name+"):"+e);
			return null;
		}
		return bos.toByteArray();
	}

	public static byte[] loadRawSized(Object cls,String name,int len) {
		byte[] buf=new byte[len];
		readInto(cls,name,buf);
		return buf;
	}

	public static void readInto(Object cls,String name,byte[] buf) {
		java.io.InputStream is=cls.getClass().getResourceAsStream(name);
		try {
			// Errors are swallowed, so bytes not read stay zero.
			new java.io.DataInputStream(is).readFully(buf);
			is.close();
		} catch(Exception e) { }
    }
    
    static long seed=579817023;
    public static int nextRandom(int n) {
    	// Linear congruential step; the mask keeps the long seed within 32 bits.
    	seed=(seed*1091289595+2542161)&0xFFFFFFFF;
    	// Scales bits 16 to 31 into 0..n-1; for example, if those bits equal 32768 and n is 10,
    	// the result is 5.
    	return (int)((((seed>>16)&0xFFFF)*n)/65536);
    }

	// reads a \r terminated line, skipping \n
	public static String readLine(java.io.InputStreamReader r) throws java.io.IOException {
		// Stops at a carriage return or end of stream and drops line feeds; an empty result stands
		// for both end of data and a blank line.
		StringBuffer sb=new StringBuffer();
		int myChar=r.read();
		while((myChar!=-1) && (myChar!=13)) {
			if(myChar!=10) sb.append((char)myChar);
			myChar=r.read();
		}
		return sb.toString();
	}
}
