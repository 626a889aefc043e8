/*
 * Decrypts license text with a string-keyed cipher and lists this host's hardware addresses as
 * uppercase hex strings.
 */
package calnovan.service;

import license.crypto.cipher.LicenseCipher;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Crypto Class
 *
 */
class LicenseCrypto
{
	private String key="";

	LicenseCrypto( String key)
	{
		this.key  = key;
	}
	
    /**
     * A fresh cipher is built from the key's UTF-8 bytes on every call and reset afterwards, so
     * calls share no cipher state.
     */
    final String decrypt( String tarS) throws UnsupportedEncodingException
    {
    	LicenseCipher cipher = new LicenseCipher(key.getBytes( "UTF-8"));
		String tar = cipher.decrypt(tarS);
		cipher.reset();
		return tar;
    }
    

	static ArrayList getMacAddresses() throws SocketException
	{
		ArrayList macAddresses=new ArrayList();
		Enumeration<NetworkInterface> interfaces= NetworkInterface.getNetworkInterfaces();
		
		while(interfaces.hasMoreElements())
		{
			NetworkInterface nif = interfaces.nextElement();
			Enumeration<InetAddress> nifAddresses = nif.getInetAddresses();
			
			while(nifAddresses.hasMoreElements())
			{
				InetAddress ip = nifAddresses.nextElement();
				NetworkInterface ni = NetworkInterface.getByInetAddress(ip);
				byte[] mac = ni.getHardwareAddress();
				String macAd="";
				
				if(mac!=null)
				{
					for(int i=0;i<mac.length;i++)
					{
					// Each byte becomes two uppercase hex digits, so a six-byte address yields 12
					// characters; for example, byte 0x0A gives "0A".
					macAd+=String.format("%02X%s", mac[i], "");
					}
					
					// Strings of four characters or fewer are dropped, and an address reached
					// through several IPs is kept only once.
					if(macAd.length()>4 && !macAddresses.contains(macAd))
					macAddresses.add(macAd);
				}
				
			}
		}
		
		return macAddresses;
	}
    
}
