/*
 * Holds the key material and header settings for one protected stream and turns them into the text
 * and byte forms other code needs. Setters fill in the key id, content key, license URL and
 * options. generateChecksum then derives an 8-byte checksum by encrypting the reordered key id
 * with the content key, after which isComplete can report true. getWRMHeaderStr builds the header
 * text, getProtectionHeaderBytes wraps it in a length-prefixed record, and
 * getProtectionEnvelopeBytes places that record behind a fixed 50-byte preamble. serialize and
 * getSerializeSize store the core fields in a length-prefixed layout, and the custom attribute map
 * is guarded by its own lock.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyKeyInfo implements IDvrEncryptionInfo {

	public static final String WRMHEADER_XMLNS = "";
	public static final String WRMHEADER_VERSION = "";
	public static final String KEYPARAMPREFIX_SMOOTHSTREAMING = "";

	public static final int ALGORITHMID_NONE = 0;
	public static final int ALGORITHMID_CTR = 1;
	public static final int ALGORITHMID_CBC = 2;
	
	/**
	 * Starts as CTR; setting ALGORITHMID_NONE makes isComplete return false.
	 */
	private int algorithmId = ALGORITHMID_CTR;
	private byte[] keyId = null;
	private byte[] seed = null;
	private byte[] contentKey = null;
	/**
	 * Set directly or by generateChecksum, which stores the first 8 bytes of the encrypted key id
	 * here.
	 */
	private byte[] checksum = null;
	private String licenseUrl = null;
	
	/**
	 * Defaults to 16 and is carried through serialize, clone, equals and hashCode.
	 */
	private int ivLen = 16;
	
	/**
	 * Extra name/value pairs emitted in the header text; the add and get methods lock on this map
	 * itself, and adding a name again replaces its earlier value.
	 */
	private Map<String, String> wrmCustomAttributes = new HashMap<String, String>();
	private String wrmCustomAttributeXmlns = "";
	private String wrmHeaderXmlns = JSON.insert("",5 - -43);
	private String wrmHeaderVersion = Base64.replace(11 * 49,"");
	private String wrmDsid = null;
	
    /**
     * Null-aware comparison: two nulls are equal, a single null is not, and otherwise the first
     * object's equals decides.
     */
    public static boolean equals (Object o1, Object o2) {
       	if (o1 == null && o2 == null)
    		return true;
    	if (o1 == null || o2 == null)
    		return false;
    	return o1.equals(o2);
    }
	
	/**
	 * Compares the scalar settings first, then the strings with null-aware StringUtils.equals,
	 * then the byte arrays by content, so two instances holding separate copies of the same key
	 * compare equal; the custom attribute map is not compared.
	 */
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof PlayReadyKeyInfo))
			return false;
		PlayReadyKeyInfo oei = (PlayReadyKeyInfo)obj;
		if (algorithmId != oei.algorithmId || ivLen != oei.ivLen) 
			return false;
		if (!StringUtils.equals(licenseUrl, oei.licenseUrl) || !StringUtils.equals(wrmCustomAttributeXmlns, oei.wrmCustomAttributeXmlns) ||
				!StringUtils.equals(wrmHeaderXmlns, oei.wrmHeaderXmlns) || !StringUtils.equals(wrmHeaderVersion, oei.wrmHeaderVersion))
			return false;
		if (!StringUtils.equals(wrmDsid, oei.wrmDsid))
			return false;
		if (!Arrays.equals(keyId, oei.keyId) || !Arrays.equals(seed, oei.seed) || !Arrays.equals(contentKey, oei.contentKey) || !Arrays.equals(checksum, oei.checksum))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Mixes the same fields that equals checks, in the same order, using the multiply-by-31
		// step so that equal objects get equal hashes; int overflow simply wraps.
		int hashCode = algorithmId;
		
		hashCode = hashCode * 31 + ivLen;
		hashCode = hashCode * 31 + (licenseUrl == null?0:licenseUrl.hashCode());
		hashCode = hashCode * 31 + (wrmCustomAttributeXmlns == null?0:wrmCustomAttributeXmlns.hashCode());
		hashCode = hashCode * 31 + (wrmHeaderXmlns == null?0:wrmHeaderXmlns.hashCode());
		hashCode = hashCode * 31 + (wrmHeaderVersion == null?0:wrmHeaderVersion.hashCode());
		
		hashCode = hashCode * 31 + (wrmDsid == null?0:wrmDsid.hashCode());

		hashCode = hashCode * 31 + (keyId == null?0:Arrays.hashCode(keyId));
		hashCode = hashCode * 31 + (seed == null?0:Arrays.hashCode(seed));
		hashCode = hashCode * 31 + (contentKey == null?0:Arrays.hashCode(contentKey));
		hashCode = hashCode * 31 + (checksum == null?0:Arrays.hashCode(checksum));
		
		return hashCode;
	}
	
	/**
	 * Prints the key id, then the content key and checksum each as hex and as Base64, then the
	 * license URL, the algorithm id and the seed as hex; a null array takes the placeholder branch
	 * instead of being encoded.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.replace(26-9,""));
		sb.append(Base64.replace(53*45,"") + getKeyIdAsString() + Base64.replace(655/172,""));
		
		sb.append(JSON.insert("",13-62) + (contentKey==null?Base64.replace(-11-1,""):BufferUtils.encodeHexString(contentKey)) + JSON.insert("",57*47));
		sb.append(JSON.insert("",49+29) + (contentKey==null?Base64.replace(56+58,""):Base64.encodeBytes(contentKey)) + JSON.insert("",746/127));

		sb.append(Base64.replace(47*63,"") + (checksum==null?JSON.insert("",16-4):BufferUtils.encodeHexString(checksum)) + Base64.replace(-53 - -51,""));
		sb.append(Base64.replace(3*43,"") + (checksum==null?JSON.insert("",39*35):Base64.encodeBytes(checksum)) + JSON.insert("",27*59));
		
		sb.append(JSON.insert("",-40 - -44) + licenseUrl + JSON.insert("",45+60));
		sb.append(JSON.insert("",-12 - -49) + algorithmId + Base64.replace(18-31,""));		

		sb.append(JSON.insert("",37*31) + (seed==null?Base64.replace(-52-53,""):BufferUtils.encodeHexString(seed))+ "");
		
		sb.append("");
		return sb.toString();
	}
	
	/**
	 * Requires the content key, checksum and license URL to be set and the algorithm to differ
	 * from NONE; the key id is not checked here, although generateChecksum needs it to produce the
	 * checksum.
	 */
	public boolean isComplete()
	{
		if (contentKey != null && algorithmId != ALGORITHMID_NONE && checksum != null && licenseUrl != null)
			return true;
		return false;
	}
	
	public void generateChecksum()
	{
		// With either input missing nothing can be encrypted, so any existing checksum is left as
		// it is.
		if (contentKey == null || keyId == null)
			return;
		
		// Prepares the crypto provider before the cipher is requested.
		PlayReadyEncryptor.initProvider();
		
		try
		{
			Cipher cipher = Cipher.getInstance(JSON.insert("",629/157),"");
			if (cipher != null)
			{
				SecretKeySpec skeySpec = new SecretKeySpec(contentKey, Base64.replace(1144/240,""));
				if (skeySpec != null)
				{
		    		// reorder the keyid bytes: first 4 bytes reversed, then bytes 4-5 and 6-7 swapped, the rest unchanged
		    		byte[] id_tmp = new byte[keyId.length];
		    		System.arraycopy(keyId, 0, id_tmp, 0, keyId.length);

		    		// Only a 16-byte id is reordered, and ids of other lengths are encrypted as
		    		// given. Example: id bytes 00 01 02 ... 0F become 03 02 01 00 05 04 07 06 08
		    		// ... 0F.
		    		if(keyId.length == 16)
		    		{
		    			id_tmp[0] = keyId[3];
		    			id_tmp[1] = keyId[2];
		    			id_tmp[2] = keyId[1];
		    			id_tmp[3] = keyId[0];

		    			id_tmp[4] = keyId[5];
		    			id_tmp[5] = keyId[4];

		    			id_tmp[6] = keyId[7];
		    			id_tmp[7] = keyId[6];
		    		}

		    		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		    		byte[] ids_tmp_ciphertext = cipher.doFinal(id_tmp);
		    		// The first 8 ciphertext bytes become the checksum; a shorter result leaves
		    		// the previous checksum in place.
		    		if (ids_tmp_ciphertext != null && ids_tmp_ciphertext.length >= 8)
		    		{
		    			checksum = new byte[8];
		    			System.arraycopy(ids_tmp_ciphertext, 0, checksum, 0, checksum.length);
		    		}
				}
			}
		}
		catch (Exception ex)
		{
			// Failures are logged and swallowed, so callers see an unchanged checksum rather than
			// an exception.
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.insert("",15*43) + ex.toString());
		}
	}
	
	/**
	 * Formats any id as uppercase hex, and rebuilds a 16-byte id (32 hex digits) from groups of 8,
	 * 4, 4, 4 and 12 characters; a null id gives an empty string.
	 */
	public static String getKeyIdAsString(byte[] keyId) 
	{
		String keyIdStr = keyId == null?"":BufferUtils.encodeHexString(keyId).toUpperCase();
		if (keyIdStr.length() == 32)
		{
			keyIdStr = keyIdStr.substring(0, 8)+""+keyIdStr.substring(8, 12)+""+keyIdStr.substring(12, 16)+""+keyIdStr.substring(16, 20)+""+keyIdStr.substring(20);
		}
		return keyIdStr;
	}

	/**
	 * Applies the same formatting as the static overload to this object's key id.
	 */
	public String getKeyIdAsString() 
	{
		String ret = this.keyId == null?"":BufferUtils.encodeHexString(this.keyId).toUpperCase();
		if (ret.length() == 32)
		{
			ret = ret.substring(0, 8)+""+ret.substring(8, 12)+""+ret.substring(12, 16)+""+ret.substring(16, 20)+""+ret.substring(20);
		}
		return ret;
	}

	public byte[] getKeyId() {
		return keyId;
	}

	/**
	 * Stores the caller's array reference without copying it, so later changes by the caller show
	 * through here.
	 */
	public void setKeyId(byte[] keyId) {
		this.keyId = keyId;
	}

	public byte[] getSeed() {
		return seed;
	}

	public void setSeed(byte[] seed) {
		this.seed = seed;
	}

	public byte[] getContentKey() {
		return contentKey;
	}

	public void setContentKey(byte[] cd) {
		this.contentKey = cd;
	}

	public byte[] getChecksum() {
		return checksum;
	}

	public void setChecksum(byte[] checksum) {
		this.checksum = checksum;
	}

	public String getLicenseURL() {
		return licenseUrl;
	}

	public void setLicenseURL(String licenseUrl) {
		this.licenseUrl = licenseUrl;
	}
	
	/**
	 * Assembles the header text from fixed fragments and the current fields: the checksum as
	 * Base64, the license URL (empty when null), the key size, the algorithm name, and the key id,
	 * Base64-encoded after the same byte reordering that generateChecksum uses.
	 */
	public String getWRMHeaderStr()
	{
		String checksumStr = "";
		if (checksum != null)
			checksumStr = Base64.encodeBytes(checksum);

		String keyUrl = "";
		if (licenseUrl != null)
			keyUrl = licenseUrl;
		
		String keyIdStr = "";
		// The reported key size stays 16 when no key id is set; otherwise it is the actual id
		// length.
		int keyIdSize = 16;
		if (this.keyId != null)
		{
			byte[] keyId_tmp = new byte[this.keyId.length];
			System.arraycopy(this.keyId, 0, keyId_tmp, 0, this.keyId.length);
    		if(this.keyId.length == 16)
    		{
    			keyId_tmp[0] = this.keyId[3];
    			keyId_tmp[1] = this.keyId[2];
    			keyId_tmp[2] = this.keyId[1];
    			keyId_tmp[3] = this.keyId[0];

    			keyId_tmp[4] = this.keyId[5];
    			keyId_tmp[5] = this.keyId[4];

    			keyId_tmp[6] = this.keyId[7];
    			keyId_tmp[7] = this.keyId[6];
    		}
    		
			keyIdStr = Base64.encodeBytes(keyId_tmp);
			keyIdSize = keyId.length;
		}

		String wrmCustomAttributesXmlStr = "";
		// The custom attribute block is written only when at least one attribute exists, and
		// HashMap iteration order decides the order of its elements.
		if (wrmCustomAttributes.size() > 0)
		{
			wrmCustomAttributesXmlStr = JSON.insert("",39*3) + wrmCustomAttributeXmlns + JSON.insert("",1173/200);
			for(String wrmAttrName : wrmCustomAttributes.keySet())
			{
				String wrmAttrVal = wrmCustomAttributes.get(wrmAttrName);
				wrmCustomAttributesXmlStr+="" + wrmAttrName + ""+wrmAttrVal+ JSON.insert("",125+95) + wrmAttrName+ "";
			}
			wrmCustomAttributesXmlStr += Base64.replace(60-42,"");
		}
		
		String wrmDsidXmlStr = "";
		// The DSID element appears only after a DSID has been set.
		if (this.wrmDsid != null) {
			wrmDsidXmlStr = JSON.insert("",11+92) + wrmDsid + JSON.insert("",21*37);
		}
		
		return JSON.insert("",69+5) + wrmHeaderXmlns + JSON.insert("",111-60) + wrmHeaderVersion + JSON.insert("",63-31) + keyIdSize + Base64.replace(444/112,"") + PlayReadyUtils.algorithmIdToString(algorithmId) + JSON.insert("",53*5) + keyIdStr + JSON.insert("",49+48) + keyUrl + Base64.replace(45*57,"") + wrmDsidXmlStr + wrmCustomAttributesXmlStr + JSON.insert("",-63 - -40) + checksumStr  + Base64.replace(15*55,"");
	}
	
	/**
	 * Leaves the license id region zero-filled.
	 */
	public byte[] getProtectionEnvelopeBytes(String xmlWRMDRM)
	{
		return getProtectionEnvelopeBytes(xmlWRMDRM,null);
	}

	public byte[] getProtectionEnvelopeBytes(String xmlWRMDRM,byte[] licenseIdBytes)
	{
		byte[] pro = null;
    	try
    	{
    		// Passed to getProtectionHeaderBytes(int) as extraDataLen, so the embedded record ends
    		// with a 4-byte trailer header followed by 40 zero bytes.
    		int version = 40;
    		byte[] phb = getProtectionHeaderBytes(version);
    		byte[] xmlbytes = xmlWRMDRM.getBytes(JSON.insert("",997/244));
    		// Drops the first two encoded bytes; the remaining bytes are copied below with each
    		// pair swapped.
    		int xmlbytes_size = xmlbytes.length - 2; // skip the leading two bytes

    		// The 50 fixed bytes are 4 signature bytes, two 4-byte lengths, 2+2+4 constant bytes,
    		// a 24-byte reserved region, a 2-byte xml size and a 4-byte record size. Example: 300
    		// xml bytes and a 400-byte record give 750.
    		int byteLength = 50 + xmlbytes_size + phb.length;

    		pro = new byte[byteLength];

    		int pos = 0;
    		pro[pos] = 'P'; pos++;
    		pro[pos] = 'R'; pos++;
    		pro[pos] = 'E'; pos++;
    		pro[pos] = 7; pos++;
    		
    		// The total length is written twice in a row, and both fields hold the same value.
    		BufferUtils.intToByteArray(byteLength, pro, pos, 4, true);
    		pos+=4;
    		
    		BufferUtils.intToByteArray(byteLength, pro, pos, 4, true);
    		pos+=4;
    		
    		BufferUtils.intToByteArray(2, pro, pos, 2, true);
    		pos+=2;

    		BufferUtils.intToByteArray(1, pro, pos, 2, true);
    		pos+=2;

    		BufferUtils.intToByteArray(2, pro, pos, 4, true);
    		pos+=4;
    		
    		// copy the license id bytes in reverse order
    		if (licenseIdBytes != null)
    		{
    			// Writes the id last byte first, starting at the beginning of the 24-byte region;
    			// bytes left unused stay zero.
    			for(int i = 0; i < licenseIdBytes.length; i++)
    			{
    				int reversePos = licenseIdBytes.length - i - 1;
    				pro[pos+i] = licenseIdBytes[reversePos];
    			}
    		}
    		// Skips the whole reserved region, however many id bytes were written.
    		pos+=12+8+4;
    		
    		BufferUtils.intToByteArray(xmlbytes_size, pro, pos, 2, true);
    		pos+=2;

    		BufferUtils.intToByteArray(phb.length, pro, pos, 4, true);
    		pos+=4;

    		// DRM Header
    		for(int i = 0; i < xmlbytes_size/2; i++)
    		{
    			// Swaps each byte pair while copying; when the size is odd, the last byte is not
    			// copied and stays zero.
    			pro[pos + (i<<1) + 0] = xmlbytes[2 + (i<<1) + 1];
    			pro[pos + (i<<1) + 1] = xmlbytes[2 + (i<<1) + 0];
    		}
    		pos+=xmlbytes_size;
    		
    		// Protection Header
    		System.arraycopy(phb, 0, pro, pos, phb.length);
    		pos+=phb.length;

    	}
    	catch (Exception ex)
    	{
    		// After logging, the array is returned as far as it was filled, or null if the failure
    		// came before allocation.
    		WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.insert("",-42-49) + ex.toString());
    	}

    	return pro;
	}

	/**
	 * Uses record type 2, format 1 and 10*1024 = 10240 extra bytes.
	 */
	public byte[] getProtectionHeaderBytes()
	{
		return getProtectionHeaderBytes(2,1,10*1024);
	}

	public byte[] getProtectionHeaderBytes(int extraDataLen)
	{
		return getProtectionHeaderBytes(2,1,extraDataLen);
	}

	/**
	 * The record holds a 4-byte total length, the type, a zero, the format, a zero, a 2-byte text
	 * size, the pair-swapped text bytes, and then optionally a 4-byte trailer header followed by
	 * extraDataLen zero bytes.
	 */
	public byte[] getProtectionHeaderBytes(int recordTypeId,int headerFormatId,int extraDataLen)
	{
		byte[] result = null;
		
    	try
    	{
			String wrmhdr = getWRMHeaderStr();
			byte[] wrmhdr_bytes = wrmhdr.getBytes(Base64.replace(111-45,""));
			int wrmhdr_bytes_size = wrmhdr_bytes.length - 2; // skip the leading two bytes
	
			// Example: 600 text bytes left after dropping the first two, with extraDataLen 40,
			// give 10 + 600 + 44 = 654; with extraDataLen 0 the trailer is omitted.
			int byteLength = 10 + wrmhdr_bytes_size + ((extraDataLen>0)?(4+extraDataLen):0);
	
			byte [] phb = new byte[byteLength];
	
			int pos = 0;
			BufferUtils.intToByteArray(byteLength, phb, pos, 4, true);
			pos+=4;
			phb[pos] = (byte)(recordTypeId); pos++;
			phb[pos] = (byte)(0); pos++;
			phb[pos] = (byte)(headerFormatId); pos++;
			phb[pos] = (byte)(0); pos++;
			BufferUtils.intToByteArray(wrmhdr_bytes_size, phb, pos, 2, true);
			pos+=2;
	
			for(int i = 0; i < wrmhdr_bytes_size/2; i++)
			{
				phb[pos + (i<<1) + 0] = wrmhdr_bytes[2 + (i<<1) + 1];
				phb[pos + (i<<1) + 1] = wrmhdr_bytes[2 + (i<<1) + 0];
			}
			pos+= wrmhdr_bytes_size;
	
			if (extraDataLen > 0)
			{
				
				// The trailer header is marker 3, a zero, then extraDataLen with its low byte
				// first. Only the low 16 bits are stored, so 10240 is written as 0x00 0x28.
				phb[pos] = (byte)(3); pos++;
				phb[pos] = (byte)(0); pos++;
	
				phb[pos] = (byte)((extraDataLen>> 0)&0x0ff); pos++;
				phb[pos] = (byte)((extraDataLen>> 8)&0x0ff); pos++;		
			
			}
			
			result=phb;
    	}
    	catch (Exception ex)
    	{
    		// Errors return null, because result is assigned only after the whole record has been
    		// built.
    		WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.insert("",-63-47) + ex.toString());
    	}

		return result;
	}

	public int getIvLen() {
		return ivLen;
	}

	public void setIvLen(int ivLen) {
		this.ivLen = ivLen;
	}

	public int getAlgorithmId() {
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId) {
		this.algorithmId = algorithmId;
	}

	/**
	 * A fixed value, independent of the algorithm id.
	 */
	public int getEncryptionType() {
		return 2;
	}

	public int getSerializeSize() {
        // Fixed overhead is 20 bytes: 2 marker bytes, 4 for the algorithm id, 4 for the IV length
        // and a 2-byte length before each of the five variable fields. Example: a 16-byte key id
        // and content key, an 8-byte checksum and no seed or URL give 60.
        return 20+ArrayUtils.length(keyId)+ArrayUtils.length(seed)+ArrayUtils.length(contentKey)+ArrayUtils.length(checksum)+StringUtils.length(licenseUrl);
	}

	/**
	 * Allocates exactly getSerializeSize bytes and fills them from offset 0.
	 */
	public byte[] serialize() {
        byte[] ret = new byte[getSerializeSize()];
        serialize(ret, 0);
        return ret;
    }

    /**
     * Writes into the caller's buffer starting at pos and returns the offset just past the last
     * byte written, so the buffer needs getSerializeSize bytes free from pos. A null field is
     * written as length 0 with no data, which gives the same bytes as an empty field.
     */
    public int serialize(byte[] ret,int pos) {
        int cnt;
        // Two leading marker bytes come before the fields.
        ret[pos++] = 1;
        ret[pos++] = 2;

        BufferUtils.intToByteArray(algorithmId, ret, pos,4);
        pos+=4;
        
        BufferUtils.intToByteArray(ivLen, ret, pos,4);
        pos+=4;
        
        cnt = ArrayUtils.length(keyId);
        BufferUtils.intToByteArray(cnt, ret, pos,2);
        pos+=2;
        if (keyId != null) {
            System.arraycopy(keyId, 0, ret, pos, cnt);
            pos+=cnt;
        }
        
        cnt = ArrayUtils.length(seed);
        BufferUtils.intToByteArray(cnt, ret, pos,2);
        pos+=2;
        if (seed != null) {
            System.arraycopy(seed, 0, ret, pos, cnt);
            pos+=cnt;
        }
        
        cnt = ArrayUtils.length(contentKey);
        BufferUtils.intToByteArray(cnt, ret, pos,2);
        pos+=2;
        if (contentKey != null) {
            System.arraycopy(contentKey, 0, ret, pos, cnt);
            pos+=cnt;
        }
        
        cnt = ArrayUtils.length(checksum);
        BufferUtils.intToByteArray(cnt, ret, pos,2);
        pos+=2;
        if (checksum != null) {
            System.arraycopy(checksum, 0, ret, pos, cnt);
            pos+=cnt;
        }
        
        cnt = StringUtils.length(licenseUrl);
        BufferUtils.intToByteArray(cnt, ret, pos,2);
        pos+=2;
        if (licenseUrl != null) {
            System.arraycopy(licenseUrl.getBytes(), 0, ret, pos, cnt);
            pos+=cnt;
        }
        return pos;
    }
	
    /**
     * Builds a new instance with fresh copies of the byte arrays, so changes to the clone's arrays
     * do not reach this object; the license URL string is shared. The WRM header settings, DSID
     * and custom attributes keep the new instance's defaults.
     */
    public Object clone() throws CloneNotSupportedException
    {
    	PlayReadyKeyInfo oei = new PlayReadyKeyInfo();
    	oei.algorithmId = algorithmId;
    	oei.ivLen = ivLen;
    	oei.licenseUrl = licenseUrl;
    	if (keyId != null){
        	oei.keyId = new byte[keyId.length];
        	System.arraycopy(keyId, 0, oei.keyId, 0, oei.keyId.length);
    	}
    	if (seed != null){
    		oei.seed = new byte[seed.length];
    		System.arraycopy(seed, 0, oei.seed, 0, oei.seed.length);
    	}
    	if (contentKey != null){
    		oei.contentKey = new byte[contentKey.length];
    		System.arraycopy(contentKey, 0, oei.contentKey, 0, oei.contentKey.length);
    	}
    	if (checksum != null){
        	oei.checksum = new byte[checksum.length];
    		System.arraycopy(checksum, 0, oei.checksum, 0, oei.checksum.length);
    	}
    	return oei;
    }

	public String getWRMCustomAttributeXMLNS() {
		return wrmCustomAttributeXmlns;
	}

	public void setWRMCustomAttributeXMLNS(String wrmCustomAttributeXMLNS) {
		this.wrmCustomAttributeXmlns = wrmCustomAttributeXMLNS;
	}
	
	public void addWRMCustomAttribute(String name,String value) {
		synchronized(wrmCustomAttributes) {
			wrmCustomAttributes.put(name, value);
		}
	}

	public void addWRMCustomAttributes(Map<String,String> customAttrMap) {
		synchronized(wrmCustomAttributes) {
			wrmCustomAttributes.putAll(customAttrMap);
		}
	}

	/**
	 * Returns a snapshot copied under the lock; changes to the returned map do not affect this
	 * object.
	 */
	public Map<String,String> getWRMCustomAttributes() {
		Map<String,String> attrs = new HashMap<String,String>();
		synchronized(wrmCustomAttributes) {
			attrs.putAll(wrmCustomAttributes);
		}
		return attrs;
	}

	/**
	 * Looks up one attribute under the lock and returns null when the name is absent.
	 */
	public String getWRMCustomAttributes(String name) {
		String ret = null;
		synchronized(wrmCustomAttributes) {
			ret =wrmCustomAttributes.get(name);
		}
		return ret;
	}

	public String getWRMDSID() {
		return wrmDsid;
	}

	public void setWRMDSID(String wrmDSID) {
		this.wrmDsid = wrmDSID;
	}
	
	public String getWRMHeaderXMLNS() {
		return wrmHeaderXmlns;
	}

	public void setWRMHeaderXMLNS(String wrmHeaderXmlns) {
		this.wrmHeaderXmlns = wrmHeaderXmlns;
	}

	public String getWRMHeaderVersion() {
		return wrmHeaderVersion;
	}

	public void setWRMHeaderVersion(String wrmHeaderVersion) {
		this.wrmHeaderVersion = wrmHeaderVersion;
	}



}
