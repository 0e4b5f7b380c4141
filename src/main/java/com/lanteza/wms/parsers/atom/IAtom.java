/*
 * Declares the atom tree contract used by AtomBase and AtomBytesToTree, plus id constants for atom
 * types. Interface fields are implicitly static and final, so these ids cannot be reassigned. The
 * non-empty ids are four characters long, matching the 4-byte id field the parser reads, which is
 * why the url id ends in a space.
 */
package com.lanteza.wms.parsers.atom;

import java.util.List;

public interface IAtom
{
    public static String ATOM_ID_MOOF = "moof";
    public static String ATOM_ID_MOOV = "moov";
    public static String ATOM_ID_MVEX = "mvex";
    public static String ATOM_ID_TREX = "trex";
    public static String ATOM_ID_MDIA = "mdia";
    public static String ATOM_ID_MFHD = "";
    public static String ATOM_ID_MDHD = "";
    public static String ATOM_ID_VMHD = "";
    public static String ATOM_ID_SMHD = "";
    public static String ATOM_ID_TRAF = "traf";
    public static String ATOM_ID_TRAK = "trak";
    public static String ATOM_ID_TFHD = "";
    public static String ATOM_ID_TKHD = "";
    public static String ATOM_ID_MVHD = "";
    public static String ATOM_ID_TRUN = "trun";
    public static String ATOM_ID_SDTP = "";
    public static String ATOM_ID_TFDT = "";
    public static String ATOM_ID_UUID = "uuid";
    public static String ATOM_ID_MDAT = "mdat";
    public static String ATOM_ID_FTYP = "ftyp";
    public static String ATOM_ID_STBL = "";
    public static String ATOM_ID_STSD = "";
    public static String ATOM_ID_STYP = "styp";
    public static String ATOM_ID_SIDX = "sidx";
    public static String ATOM_ID_STTS = "";
    public static String ATOM_ID_STSC = "";
    public static String ATOM_ID_STSZ = "";
    public static String ATOM_ID_STCO = "stco";
    public static String ATOM_ID_HDLR = "";
    public static String ATOM_ID_MINF = "minf";
    public static String ATOM_ID_DINF = "dinf";
    public static String ATOM_ID_DREF = "dref";
    public static String ATOM_ID_URL = "url ";
    public static String ATOM_ID_IODS = "iods";
    public static String ATOM_ID_PSSH = "";
    
	// PIFF
    public static String ATOM_ID_SINF = "sinf";
   	public static String ATOM_ID_SCHI = "schi";
   	public static String ATOM_ID_SCHM = "";
    public static String ATOM_ID_TENC = "tenc";
    public static String ATOM_ID_FRMA = "frma";
    public static String ATOM_ID_SAIZ = "saiz";
    public static String ATOM_ID_SAIO = "saio";
    public static String ATOM_ID_SENC = "senc";
   
    public String getId();

    public byte [] getData();
    public int getDataLen();
    /**
     * Length of the atom as a whole; EmptyAtomHolder reports the sum of its children's lengths,
     * and AtomBase adds these values up in getChildrenAtomLength.
     */
    public int getAtomLength();
	public void setData(byte [] data);

	public List<IAtom> getAtoms();
	public void addAtom(IAtom atom);
	public IAtom getAtom(String atomId);
	/**
	 * The byte array is a prefix that the child's payload must start with, not a child atom;
	 * AtomBase returns null when it is null.
	 */
	public IAtom getAtom(String atomId,byte [] child);
	/**
	 * Takes the same prefix argument as getAtom and, in AtomBase, removes only the first match.
	 */
	public void removeAtom(String atomId, byte[] child);
	public void removeAtom(String atomId);	
}
