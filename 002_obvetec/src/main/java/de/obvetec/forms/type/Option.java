package de.obvetec.forms.type;

import de.obvetec.forms.i18n.I18nText;
import de.obvetec.i18n.I18n;
import de.obvetec.i18n.Message;
import de.obvetec.util.Strings;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Options are identified by their value alone: equals and hashCode ignore labels, styles and
 * icons. The label falls back to the value when no label text exists for a locale.
 */
public class Option implements Serializable
{
	/**
	 * A comparator for Option instances based on its local language label.
	 * The comparator works in two levels. The first level handles the cases where one or both options
	 * are null. A null option is always considered to be lower. If both are
	 * not null, then the label comparison is based on the Java's collation strength definitions 
	 */
	public static class LabelComparator implements Comparator<Option>
	{
		private final Locale locale;
		private final Collator collator;
		
		/**
		 * Create a new Option instance comparator for a specific locale and using the secondary collator strength
		 * @param locale The locale for which to compare
		 */
		public LabelComparator(Locale locale)
		{
			this(locale, Collator.SECONDARY);				
		}	
		
		/**
		 * Create a new Option instance comparator for a specific locale and collator strength
		 * @param locale The locale for which to compare
		 * @param collatorStrength The comparison or collator strength. For details see Collator in Java API
		 */
		public LabelComparator(Locale locale, int collatorStrength)
		{
			this.locale = locale;
			// Without a locale the collator of the JVM default locale is used, while labels are
			// still looked up with a null locale.
			if(locale == null) collator = Collator.getInstance();
			else collator = Collator.getInstance(locale);
			
			// SECONDARY, the default, treats case-only differences as equal but keeps accent
			// differences.
			collator.setStrength(collatorStrength);			
		}
				
		/*
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */		
		public int compare(Option o1, Option o2) 
		{
			if(o1 == null) return -1;
			// Both options present: compare their labels for the stored locale with the collator.
			if(o2 != null) return Strings.compare(o1.getLabel(locale), o2.getLabel(locale), collator);
			
			return 1;		
		}
	}

	
    private String value;
    private I18nText label = new I18nText();
    private Message labelMsg = null;
    private String styleClass = null;
    private String styleSelected = null;
    private String icon = null;
    private String iconSelected = null;

    public Option(String value)
    {
        this.value = value;
    }

    public Option(String value, String defaultLabel)
    {
        this.value = value;
        setLabel(defaultLabel);
    }
    
    public Option(String value, Message label)
    {
        this.value = value;
        setLabel(label);
    }

    @Override
    public boolean equals(Object obj)
    {
        // Only the value decides equality, so two options with different labels but the same value
        // are equal.
        return (obj instanceof Option) && (this.value != null) && (this.value.equals(((Option) obj).value));
    }
    
    @Override
    public int hashCode()
    {
    	// Matches equals, which compares the value alone.
    	return (value == null) ? 0 : value.hashCode();
    }
    
    /**
     * Changing the value changes equals and hashCode, so an option must not be re-valued while it
     * sits in a hash-based collection.
     */
    final public void setValue(String value)
    {
        this.value = value;
    }

    final public void setLabel(String lang, String text)
    {
        label.setText(lang, text);
    }

    /**
     * 
     * @param text The label text for the default (null) language
     */
    final public void setLabel(String text)
    {
        label.setText(null, text);
    }
    
    final public void setLabel(Message label)
    {
    	// A message label takes priority over any text set through setLabel(String) or
    	// setLabelKey.
    	labelMsg = label;
    }

	final public void setLabelKey(String key, I18n bundle)
	{
        // Stored in the I18nText, which getLabel only consults while no message label is set.
        label.setI18nMessage(key, bundle);		
	}
	
    final public String getValue()
    {
        return value;
    }

    public String getLabel(Locale locale)
    {
    	// Order: message label first, then the I18nText entry for the locale, then the raw value.
    	if(labelMsg != null) return labelMsg.toString(locale);
    	
        String[] result = label.getText(locale);
        if (result == null)
        {
            return value;
        }
        // Only the first text returned for the locale is used.
        return result[0];
    }
    
    public boolean hasDifferentLabel()
    {
    	// False means getLabel would just return the value.
    	return (labelMsg != null) || !label.isEmpty();
    }
    
    final public void setStyleClass(String styleClass)
    {
    	this.styleClass = styleClass;
    }
    
    final public void setSelectedStyleClass(String selectedClass)
    {
    	styleSelected = selectedClass;
    }
    
    public String getStyleClass()
    {
        return styleClass;
    }

    public String getSelectedStyleClass()
    {
        return styleSelected;
    }
  

    final public void setIcon(String icon)
    {
    	this.icon = icon;
    }
    
    final public void setIconSelected(String iconSelected)
    {
    	this.iconSelected = iconSelected;
    }
    
    public String getIcon()
    {
        return icon;
    }

    public String getSelectedIcon()
    {
        return iconSelected;
    }
}
