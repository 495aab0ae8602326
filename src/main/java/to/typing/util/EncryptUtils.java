/*
 * Copies file content between paths built by Config.getFilePath. encryptFile copies a file to the
 * same name prefixed with "/enc". decodeFile copies that "/enc" file to a "/dec" name and returns
 * it, so it expects encryptFile to have run for the same fileName. generateKey derives key bytes
 * with PBKDF2, and getCipher builds an AES Cipher from such bytes for a given mode.
 */
package to.typing.util;

import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import to.typing.Config;
import to.typing.Log;

public class EncryptUtils {
	final static String TAG = "SymmetricAlgorithmAES";
	
	public static void encryptFile(String fileName, String packetId){
		File f = new File( Config.getFilePath(fileName));
		encryptFile(f, fileName, packetId);
	}

	public static void encryptFile(File f, String fileName, String packetId){

		// The prefix is joined as plain text: "/a.jpg" becomes "/enc/a.jpg", while "a.jpg" becomes
		// "/enca.jpg".
		File encFile = new File( Config.getFilePath("/enc"+fileName));

		BufferedInputStream bif = null;
		BufferedOutputStream bos = null;
		try{
			bif = new BufferedInputStream(new FileInputStream(f));

			bos = new BufferedOutputStream(new FileOutputStream(encFile));
			IoUtils.copyStream(bif, bos, null);

			bos.close();
			bif.close();
		}catch(Exception e){
			IoUtils.closeSilently(bos);
			IoUtils.closeSilently(bif);
			Log.e(TAG, "Error encoding file", e);
		}
	}


	public static File decodeFile(String fileName, String packetId){

		File encFile = new File( Config.getFilePath("/enc"+fileName));
		File decFile = new File(Config.getFilePath("/dec"+fileName));

		BufferedInputStream bif = null;
		BufferedOutputStream bof = null;
		try{

			bif = new BufferedInputStream(new FileInputStream(encFile));

			bof = new BufferedOutputStream(new FileOutputStream(decFile));
			IoUtils.copyStream(bif, bof,null);

			bif.close();
			bof.close();
		}catch(Exception e){
			IoUtils.closeSilently(bif);
			IoUtils.closeSilently(bof);
			// bof is non-null only once the output file was opened, so only then is the partial
			// "/dec" file deleted; decFile is returned whether or not the copy succeeded.
			if (bof != null) decFile.delete();
			Log.e(TAG, "Error decoding file", e);
			
		}
		return decFile;
	}


	/**
	 * Returns the text after the last "/": "a/b/c.png" gives "c.png", and because split drops
	 * trailing empty strings, "a/b/" gives "b".
	 */
	public static String getFileNameFromUri(String uri){
		String [] path = uri.split("/");
		return path[path.length-1];
	}


	public static void deleteFile(String fileName){
		File delFile = new File(Config.getFilePath(fileName));
		delFile.delete();
	}

	/**
	 * Derives a 128-bit AES key from the password and salt with PBKDF2.
	 */
	public static byte[] generateKey(String password, byte[] salt) throws Exception{
		SecretKeyFactory kf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		// Uses 10000 iterations and a 128-bit key length; getEncoded yields the raw key bytes that
		// getCipher accepts.
		SecretKey skey = kf.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 128));
		return skey.getEncoded();
	}

	private static Cipher getCipher(byte[] raw, int mode) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		// With only "AES" named, the provider picks its default mode and padding; mode is a Cipher
		// constant such as ENCRYPT_MODE or DECRYPT_MODE.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(mode, skeySpec);
		return cipher;
	}
}
