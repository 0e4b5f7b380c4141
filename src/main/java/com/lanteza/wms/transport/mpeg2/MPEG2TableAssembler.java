package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements the logic required to dispatch header and section data for SI
 * messages. Collects the sections and once the table has been completely
 * received calls {@link #buildTable()}.
 * <p>
 * Subclasses must implement the SI specific methods:
 * <ul>
 * <li>{@link #buildTable()}: will be called for completely received tables.</li>
 * <li>{@link #tableVersion()}: the current version of the table this class
 * processes.</li>
 * <li>{@link #tableExist()}: Whether there already is a table matching the
 * tableVersion.</li>
 * </ul>
 */

public abstract class MPEG2TableAssembler implements IMPEG2SectionListener
{
	public static final int INVALID = -1;

	protected Map<Integer, MPEG2Section> sections = null; 
    public boolean deliver = false;
	public int currentVersion = INVALID;
	
	private String shortClassName = null;
	
    /**
     * @return Version of the table
     */
    public abstract int tableVersion();
    
    /**
     *  
     * @return  Whether the entry is already built for the current version
     */
    public abstract boolean tableExist();
    
    /**
     * A fully assembled table will be given to a subclass via this method
     */
    public abstract void buildTable();

    public abstract void adaptationHeader(AdaptationField ad);

    /*
     * Either new or updated table
     */
	@Override
	public boolean headerNotify(MPEG2Section section)
	{
		deliver = false;
		if (section.isCurrent() && (section.getVersion() != tableVersion() || sections != null))
		{
			
		    if (sections == null)
            {
                sections = new HashMap<>();
    		    currentVersion = section.getVersion();
    			deliver = true;
            }
			// a new version, in which case start again
			else if (section.getVersion() != currentVersion)
			{
				sections = new HashMap<>();
    		    currentVersion = section.getVersion();
				deliver = true;
			}
			else if (!sections.containsKey(section.getSectionNo()))
				deliver = true;
		}
		return deliver;
	}
	
	@Override
	public void sectionNotify(MPEG2Section section, boolean discontinuity)
	{
		if (section.CRCIsValid() && !discontinuity)
		{
			Object previous = sections.put(section.getSectionNo(), section);
			if (previous == null)
			{
				if (sections.size() == section.getLastSectionNo() + 1)
					buildTable();
				else if (discontinuity)
					System.out.println(getShortClassName() + JSON.insert("", 566 / 87) + Integer.valueOf(section.getSectionNo()).toString() );
				else 
					System.out.println(getShortClassName() + JSON.insert("", -56 - -64) + Integer.valueOf(section.getSectionNo()).toString());
			}
		}

		deliver = false;
	}
	
	public String getShortClassName()
	{
		if (shortClassName == null)
        {
			String[] tokens = getClass().getName().split(Base64.replace(7 * 35, ""));
            shortClassName = tokens[tokens.length - 1];
        }
		return shortClassName;
	}

}
