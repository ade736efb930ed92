package de.obvetec.forms;

import de.obvetec.util.ReflectionHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractListComponent<T> extends FormComponent<List<T>>
{
    /**
     * this is the default constructors.
     * @param localName - the local name of the component.
     */
    public AbstractListComponent(String localName)
    {
       super(localName);
    }

    /*
     * overwrite this according to your type definition.
     */
    @Override
    public boolean isEmptyValue(List<T> value)
    {
        return (value == null || value.isEmpty());
    }

    /**
     * set the components value.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public void setValue(List<T> value)
    {
      // Null and empty lists are stored unchanged.
      if (value != null && value.size() >  0)
      {
        // Only the first element's class is checked against the component's declared list type. If
        // it is incompatible, every element is passed through convertElement into a new list.
        Class elementClass = value.get(0).getClass();
        Class listType = ReflectionHelper.getTypeArgument(this.getClass(), new int[]{0});
        if (!ReflectionHelper.isCompatibleWith(elementClass, listType))
        {
          List<T> newValue = new ArrayList<T>(value.size());
          for (Object element : value)
            newValue.add(convertElement(element));
          value = newValue;
        }
      }
      super.value = value;
    }

    /**
     * method converts the given elemeent. Dependent of the component this can be a string, integer or any value.
     */
    protected abstract T convertElement(Object element);
}
