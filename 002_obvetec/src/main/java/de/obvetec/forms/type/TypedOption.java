package de.obvetec.forms.type;

/**
 * Option exposing its value as a typed object plus a string identifier.
 */
public interface TypedOption<T>
{
    public T getTypedValue();
    
    public String getIdString();
}
