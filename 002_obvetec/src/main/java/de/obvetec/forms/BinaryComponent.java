package de.obvetec.forms;

import de.obvetec.forms.type.Binary;
import de.obvetec.forms.type.CleanableBinary;

import org.apache.log4j.Logger;

public class BinaryComponent
              extends FormComponent<Binary>
{
  private static final Logger logger = Logger.getLogger(BinaryComponent.class);

      /**
       * this is the default constructors.
       * @param localName - the local name of the component.
       */
      public BinaryComponent(String localName)
      {
         super(localName);
      }

      /*
       * overwrite this according to your type definition.
       */
      @Override
      public boolean isEmptyValue(Binary value)
      {
        return (value == null || value.isEmpty());
      }

      @Override
      public void cleanupAllAfterDelete()
      {
        // The base cleanup runs before the binaries are cleaned.
        super.cleanupAllAfterDelete();
        // Also clean the binaries:
        cleanUp();
      }

      /*
       * cleans up the current value and all binaries of the history.
       */
      @Override
      protected void cleanUp()
      {
        cleanUpBinary(value);
        // Binaries in the history are cleaned as well as the current value.
        for (Binary binary : getHistoryList())
        {
          cleanUpBinary(binary);
        }
      }

      /*
       * static method to clean the given binary, if it is cleanable.
       */
      public static void cleanUpBinary(Binary binary)
      {
        // Any Throwable is caught and only its message is logged, so one failing binary does not
        // stop cleanup of the others. Binaries that are not cleanable are left untouched.
        try
        {
          if (binary instanceof CleanableBinary)
          {
            ((CleanableBinary) binary).clean();
          }
        }
        catch (Throwable t)
        {
          logger.error(t.getMessage());
        }
      }
}
