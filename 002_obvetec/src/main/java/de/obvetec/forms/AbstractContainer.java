package de.obvetec.forms;

import de.obvetec.forms.connector.ConnectorConfiguration;
import de.obvetec.forms.connector.NameMapping;
import de.obvetec.forms.connector.ReadConnector;
import de.obvetec.forms.connector.SubmissionConnector;
import de.obvetec.forms.type.Group;
import de.obvetec.forms.type.Repeat;
import de.obvetec.util.ListMap;
import de.obvetec.util.ReflectionHelper;
import de.obvetec.util.UniqueArrayList;
import de.obvetec.util.naming.HierarchicName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Container of form components keyed by local name type N. Components are created lazily from the
 * form definition the first time they are looked up, so the map holds only components that were
 * requested or created.
 */
@SuppressWarnings("rawtypes")
public abstract class AbstractContainer<N, C extends FormComponent>
                   implements ComponentContainer
{
    private final static Logger logger = Logger.getLogger(AbstractContainer.class);

    /**
     * Counts calls to setComponentInternal, so replacing an existing name still increments it; it
     * can exceed the number of map entries.
     */
    protected int componentCount = 0;

    protected final Map<N, C> name2component = new HashMap<N, C>();

    private List<N> alreadyRendered = null;

    /**
     * Map used for internal caching of the layout contexts, keyed by their local id
     */
    private final Map<String, LayoutContext> layoutElements = new HashMap<String, LayoutContext>(2);

    public boolean isEmpty()
    {
        return name2component == null || name2component.isEmpty();
    }

    /**
     * The component context is bound to this container before the component becomes reachable
     * through the map.
     */
    protected void setComponentInternal(N localName, C component)
    {
        ComponentContext context = new ComponentContext(this, component);
        component.setComponentContext(context);
        componentCount++;
        name2component.put(localName, component);
    }

    public LayoutContext getLayoutContext(String localLayoutId)
    {
        return layoutElements.get(localLayoutId);
    }

    /**
     * this method returns an component for the given localName.
     */
    @SuppressWarnings({ "unchecked" })
    public C getComponent(N localName)
    {
        // On a miss, the component is built from the form definition under this container's
        // definition name plus the local name; the local name is cast to String. If no definition
        // exists, null is returned and nothing is stored.
        C component = name2component.get(localName);
        if (component == null)
        {
            FormDefinition definition = this.getFormContext().getDefinition();
            ComponentContext componentContext = getContext();
            HierarchicName containerName = componentContext == null ? null : componentContext.getDefinitionName();
            ComponentDefinition cDef = definition.getComponentDefinition(new HierarchicName(containerName, (String) localName));
            if (cDef == null) return null;
            component = (C) ComponentFactory.getInstance().createNewComponent(cDef);
            // Stored under the component's own local name, not under the requested key.
            setComponentInternal((N) component.getLocalName(), component);
            return component;
        }
        return component;
    }

    /**
     * this method selects and returns an component using the fully qualified name e.g. .. "org.fdsys.main.myGroup.myRepeat[1].description"
     *
     * @param instanceName - the name as instancename
     * @param isClientSideName - indicates that the given instanceName does not respect any
     *                           index rules (like starting with zero or 1 according to its
     *                           displayed value or its array index.
     *                           If its true, then the given isntanceName must be a clientside name.
     *
     * @return the resolved FormComponent
     * @throws RuntimeException, if the resolved component is not defined ore unavailable.
     */
    @SuppressWarnings("unchecked")
    public FormComponent getComponent(HierarchicName instanceName, boolean isClientSideName)
    {
        return getComponent(instanceName, isClientSideName, true);
    }


    /**
     * This method selects and returns an component using the fully qualified name 
     * 
     * Note that this method has an additional parameter 'createNewRows' which (if set to false)
     * can be used to prevent this method from automatically inserting new rows into repeat elements.
     * this parameter can only be used when resolving client side names (isClientSideName==true).
     * 
     * @param instanceName - the name as instancename
     * @param isClientSideName - indicates that the given instanceName does not respect any
     *                           index rules (like starting with zero or 1 according to its
     *                           displayed value or its array index.
     *                           If its true, then the given isntanceName must be a clientside name.
     * @param createNewRows - if this parameter is false.. it is prevented to create new repeat
     *                        row entries when resolving the client side name. This parameter is
     *                        ignored when resolving internal form names (isClientSideName==false).
     * @return the resolved FormComponent
     * @throws RuntimeException, if the resolved component is not defined ore unavailable.
      */
    @SuppressWarnings({ "unchecked", "cast" })
    public FormComponent getComponent(HierarchicName instanceName, boolean isClientSideName, boolean createNewRows)
    {
        // The base name is resolved first, which may create the base component as a side effect.
        FormComponent baseComponent = this.getComponent((N) getBaseName(instanceName));
        // A single-level name returns the base itself unless it addresses an array element; a
        // definition-style base name still returns the base.
        if (instanceName.depth() <= 1 && (!instanceName.baseIsArray() || instanceName.isBaseDefinitionName()))
        {
            return baseComponent;
        }
        else if (baseComponent instanceof GroupComponent)
        {
            Group group = ((GroupComponent) baseComponent).getValue();
            // Groups receive only the tail below the base, but repeats receive the full name
            // because they need the index on the base segment.
            return group.getComponent(instanceName.getTailFromBase(), isClientSideName, createNewRows);
        }
        else if (baseComponent instanceof RepeatComponent)
        {
            Repeat repeat = ((RepeatComponent) baseComponent).getValue();
            return repeat.getComponent(instanceName, isClientSideName, createNewRows);
        }
        else
            throw new RuntimeException("no compononent definied with name '" + instanceName + "'");
    }

    /**
     * Method to resolve the real used clientside id (relative from the current container)
     * For example:
     * If the clientSideName is name='part[1]/name', then the resulting name would normally be something like this:
     * name = 'tab1/document/part[2]/name'
     *
     * This can be changed for example in case of a new line for extendable tables, then the clientside name
     * will ne something like that: name = 'tab1/document/part[2]-asdf123/name'
     * So the clientSideId will be the part 'part[2]-asdf123/name'
     */
    public HierarchicName getClientSideComponentId(HierarchicName instanceName)
    {
      // Names without array elements, and null, are returned unchanged without any lookup.
      if (instanceName != null && instanceName.hasArrayElements())
      {
        N baseName = (N)getBaseName(instanceName);
        FormComponent baseComponent = this.getComponent(baseName);
        if (baseComponent instanceof GroupComponent)
        {
            Group group = ((GroupComponent) baseComponent).getValue();
            HierarchicName tailName = group.getClientSideComponentId(instanceName.getTailFromBase());
            // The group resolves only the tail, so the head is prepended again to keep the name
            // relative to this container.
            return instanceName.getHeadName().append(tailName);
        }
        else if (baseComponent instanceof RepeatComponent)
        {
            Repeat repeat = ((RepeatComponent) baseComponent).getValue();
            return repeat.getClientSideComponentId(instanceName);
        }
        else
            throw new RuntimeException("no compononent definied with name '" + instanceName + "'");
      }
      return instanceName;
    }

    /**
     * this method does a recursive serarch for the fist components with the given localName.
     * @param name - the localName of the component without any container
     * @return the first component with the given local name or null, if the local name
     * does not appear here.
     */
    @SuppressWarnings( "unchecked")
    public final FormComponent getFirstComponent(N name)
    {
        // Starts a breadth-first search with an empty queue of groups still to visit.
        return getFirstComponent(name, new LinkedList<AbstractContainer>());
    }

    /**
     * this method does a recursive search in contained groups to resolve a corresponding component.
     * WARNING: method expects that the given search order is correct
     *          return null if none found
     */
    @SuppressWarnings( "unchecked")
    protected FormComponent getFirstComponent(N name, Queue<AbstractContainer> groups)
    {
        // Direct children are checked before any queued group is visited, so a shallower match
        // wins over a deeper one. Group components are created here while being enqueued.
        Iterator<ComponentDefinition> defIterator = this.getDefinitionContainer().componentIterator();
        while (defIterator.hasNext())
        {
            ComponentDefinition definition = defIterator.next();
            if (name.equals(definition.getLocalName()))
            {
                return this.getComponent(name);
            }
            else if (definition instanceof RepeatDefinition)
            {
                //dont search in repeats
            }
            else if (definition instanceof GroupDefinition)
            {
                N localName = (N) definition.getLocalName();
                GroupComponent groupComponent = (GroupComponent) this.getComponent(localName);
                groups.add(groupComponent.getValue());
            }
        }
        // The queue is shared across all levels; an exhausted queue means no match anywhere and
        // yields null.
        AbstractContainer nextContainer = groups.poll();
        if (nextContainer == null)
            return null;
        else
            return nextContainer.getFirstComponent(name, groups);
    }


    @SuppressWarnings( "unchecked" )
    protected N getBaseName(HierarchicName instanceName)
    {
      return (N)instanceName.getBaseName();
    }

    /*
     * this method returns its subcomponents.
     * @iterates over all initialized components. Note that components which have not been initialized
     * cannot be iterated. (eg. components connected to invisible groups etc.)
     */
    @SuppressWarnings("unchecked")
    public Iterator<FormComponent> componentIterator()
    {
        // Only components created so far are iterated; definitions never looked up do not appear.
        return (Iterator<FormComponent>) name2component.values().iterator();
    }

    /**
     * this recursive method clears and deletes all content of this component:
     * Its removes the value, all Maps, bined data etc. from memory.
     */
    public void cleanupAllAfterDelete()
    {
      for (Map.Entry<N, C> entry : name2component.entrySet())
      {
        C component = entry.getValue();
        component.cleanupAllAfterDelete();
      }
    }

    public void resetAllValues()
    {
      for (Map.Entry<N, C> entry : name2component.entrySet())
      {
        C component = entry.getValue();
        component.resetValue();
      }
    }

    /* **********************************
     * Try to load a subnodes from the originating connector configured.
     *
     * @param connector           - the connector to fetch the database
     * @param defContainer        - the corresponding definition container
     ************************************ */
    public void loadValues(ReadConnector connector, DefinitionContainer defContainer, NameMapping mapping, boolean overwriteWithNull)
    {
      Iterator<ComponentDefinition> iterator = defContainer.componentIterator();
      while (iterator.hasNext())
      {
        ComponentDefinition componentDefinition = iterator.next();
        // Definitions that opt out of connector loading are skipped together with their whole
        // subtree.
        if (!componentDefinition.loadFromConnector()) continue;
        //check for childcontainer:
        FormComponent component = getComponent(componentDefinition);
        if (componentDefinition instanceof DefinitionContainer)
        {
          AbstractContainer componentContainer = (AbstractContainer) component.getValue();
          componentContainer.loadValues(connector, (DefinitionContainer) componentDefinition, mapping, overwriteWithNull);
        }
        else
        {
          HierarchicName cName = component.getContext().getInstanceName();
          // Without a mapping, the instance name is used directly as the connector name.
          if (mapping != null) cName = mapping.toConnectorName(cName);
          Object value =  connector.getValue(cName);
          // A null from the connector leaves the current value in place unless overwriteWithNull
          // is set.
          if (value == null && !overwriteWithNull) continue;
          // Array values are turned into lists before being set.
          value = ReflectionHelper.arrayToList(value);
          component.setValue(value);
        }
      }
    }

    /**
     * method initializes all form components to allow access to all components
     * within the container. This methods must be so selfhealing that not null values throw any Exception.
     */
    public void createComponents(DefinitionContainer defContainer)
    {
      // Runs in two passes. First, every component is created, recursing into child containers,
      // and each parent layout is collected once in first-seen order. Second, the layout contexts
      // are built and linked.
      Iterator<ComponentDefinition> iterator = defContainer.componentIterator();
      ListMap<LayoutDefinition, ComponentContext> layout2component= new ListMap<LayoutDefinition, ComponentContext>(4);
      List<LayoutDefinition> layoutDefinitions = new UniqueArrayList<LayoutDefinition>(4);
      //create components:
      while (iterator.hasNext())
      {
        ComponentDefinition cDef = iterator.next();
        //check for childcontainer:
        FormComponent component = getComponent(cDef);
        if (cDef instanceof DefinitionContainer)
        {
          AbstractContainer componentContainer = (AbstractContainer) component.getValue();
          componentContainer.createComponents((DefinitionContainer) cDef);
        }
        ComponentContext context = component.getContext();
        LayoutDefinition layoutDefinition = context.getComponentDefinition().getParentLayoutDefinition();
        if (layoutDefinition != null)
        {
          layout2component.put(layoutDefinition, context);
          layoutDefinitions.add(layoutDefinition);
        }
      }
      //group components according to their parentLayoutDefs:
      for (LayoutDefinition layoutDefinition : layoutDefinitions)
      {
        LayoutContext previousContext = null;
        boolean isDirectLayoutElement = true;
        boolean doBreak = false;
        // Walks up from a component's layout through its ancestors. The walk stops once it reaches
        // a layout already cached here, because that layout's ancestors were linked when it was
        // first created.
        while ((layoutDefinition != null) && (!doBreak))
        {
          LayoutContext layoutContext = layoutElements.get(layoutDefinition.getId());
          if (layoutContext == null)
          {
            layoutContext = new LayoutContext(layoutDefinition, this);
            layoutElements.put(layoutContext.getLocalId(), layoutContext);
          }
          else
          {
            doBreak = true;
          }
          // Only the innermost layout receives the components themselves; every outer level
          // receives the previous context as a child.
          if (isDirectLayoutElement)
          {
            for (ComponentContext componentContext : (List<ComponentContext>) layout2component.get(layoutDefinition))
            {
              layoutContext.addComponent(componentContext);
            }
            isDirectLayoutElement = false;
          }
          else
          {
            // previousContext is never null here, because the first iteration always takes the
            // direct branch.
            previousContext.setParentLayoutContext(layoutContext);
            // A group layout directly inside a container layout is also registered as a layout
            // group of that container.
            if (layoutContext.getLayoutDefinition().isType(LayoutDefinition.LayoutType.CONTAINER)
                && previousContext.getLayoutDefinition().isType(LayoutDefinition.LayoutType.GROUP))
            {
              layoutContext.addLayoutGroup(previousContext);
            }
          }
          layoutDefinition = layoutDefinition.getParentLayoutDefinition();
          previousContext = layoutContext;
        }
      }
    }


    /**
     * this is the recursive method to load all default values.
     * @param defContainer - the definition container.
     */
    public void loadDefaultValues(DefinitionContainer defContainer)
    {
      Iterator<ComponentDefinition> iterator = defContainer.componentIterator();
      while (iterator.hasNext())
      {
        ComponentDefinition cDef = iterator.next();
        if (cDef instanceof DefinitionContainer)
        {
          FormComponent component = getComponent(cDef);
          AbstractContainer componentContainer = (AbstractContainer) component.getValue();
          componentContainer.loadDefaultValues((DefinitionContainer) cDef);
        }
        else
        {
          // Leaf components get their default value only if they need one; containers recurse
          // instead.
          getComponent(cDef).assureDefaultValue();
        }
      }
    }

    /* **********************************
     * helper method which resolves the component according to the given ComponentDefinition.
     * This method simply resolves the FormComponent according to the localName. Checks for
     * correct childContainers are done when traversing.
     */
    private FormComponent getComponent(ComponentDefinition cDef)
    {
      // Only the local part of the definition name is used; the definition's position in the
      // hierarchy is taken from this container.
      HierarchicName defName = cDef.getName();
      return getComponent((N) defName.getLocalName());
    }

    /**
     * this inner helper class collects the messages of all exceptions which have occured while
     * this container sets its values. Each of those exceptions messages will be attached to
     * this exception below the message header.
     * The collected message is then throwen as runtime exception when all values are processed.
     */
    protected static class CollectException
               extends RuntimeException
    {
      /**
       * Nested CollectExceptions are merged into this flat list, so errors from child containers
       * appear as single lines under one header.
       */
      List<String> exceptionMessages = new ArrayList<String>(2);
      private final String messageHeader;

      public CollectException(String msg)
      {
        messageHeader = msg;
      }

      public void addMessage(RuntimeException re)
      {
        if (re instanceof CollectException)
          exceptionMessages.addAll(((CollectException)re).exceptionMessages);
        else
          exceptionMessages.add(re.getMessage());
      }

      @Override
      public String getMessage() {
        // Produces the header followed by one line per message, each starting with " - ".
        StringBuilder message = new StringBuilder(messageHeader);
        for (String eMessage : exceptionMessages)
        {
          message.append("\n - ").append(eMessage);
        }
        return message.toString();
      }
    }


    /**
     * This method sets the values of the connector for exportability for the current node.
     * it will call this method for all subcomponents, or set the plain values
     * of the components.
     * @cConfig is not required by can be used by sub classes
     */
    public void setSubmitValues(SubmissionConnector connector, ConnectorConfiguration cConfig, NameMapping mapping)
    {
      // Errors are collected and thrown only after every component has been processed, so one
      // failing value does not prevent the rest from being submitted.
      CollectException throwException = null;
      for (Map.Entry<N, C> entry : name2component.entrySet())
      {
        C component = entry.getValue();
        // Irrelevant components and EmptyComponents such as buttons are never submitted.
        if (component.getContext().isRelevant() && !(component instanceof EmptyComponent))
        {
          try
          {
            Object value = component.getValue();
            if (value instanceof AbstractContainer)
            {
              ((AbstractContainer) value).setSubmitValues(connector, cConfig, mapping);
            }
            else
            {
              // An empty component is submitted as null, not as its empty value.
              if (component.isEmpty()) value = null;
              HierarchicName cName = component.getContext().getInstanceName();
              if (mapping != null) cName = mapping.toConnectorName(cName);
              connector.setValue(cName, value);
            }
          }
          catch (RuntimeException re)
          {
            // Error handling: Depending on ConnectConfiguration error rules,
            // storing exceptions is done here:
            throwException = handleSetException(re, cConfig, throwException);
          }
        }
      }

      checkSetExceptions(throwException);
    }


    /**
     * check if the excecptions must be thrown
     */
    protected static void checkSetExceptions(RuntimeException throwException)
    {
      if (throwException != null)
        throw throwException;
    }

    /**
     * Inner Method handles a set exception. Depending on ConnectConfiguration error rules,
     * storing exceptions is done here.
     */
    protected static CollectException handleSetException(RuntimeException re, ConnectorConfiguration cConfig, CollectException ce)
    {
      // IGNORE logs the error and drops it, and CANCEL rethrows it at once. Any other rule, or a
      // null configuration, collects the error for checkSetExceptions.
      if (cConfig != null)
      {
        switch (cConfig.getOnSetError())
        {
        case IGNORE:
          // In debug mode the stack trace is included in the warning.
          if (logger.isDebugEnabled())
              logger.warn(re.getMessage(), re);
           else
             logger.warn(re.getMessage());
          return ce;
        case CANCEL:
          throw re;
        default:
          // do nothing
        }
      }
      // The collector is created only on the first error, so a null result means nothing failed.
      if (ce == null) ce = new CollectException("Error while setting values: ");
      ce.addMessage(re);
      if (logger.isDebugEnabled())
        logger.debug(re.getMessage(), re);
      return ce;
    }

    /**
     * This recursive method resets the instance names for all components.
     */
    final void resetInstanceNames()
    {
      for (Map.Entry<N, C> entry : name2component.entrySet())
      {
        C component = entry.getValue();
        component.getContext().resetInstanceName();
      }
    }

    /**
     * this method returns list of all user defined components of the current container.
     */
    public Set<FormComponent> getChildComponents(boolean recursive)
    {
      Set<FormComponent> result = new HashSet<FormComponent>();
      Collection<C> childComponents = this.name2component.values();
      // If no components exist yet, the initComponents hook is given one chance to create them.
      if ((childComponents.size() == 0))
      {
        initComponents();
        childComponents = this.name2component.values();
      }
      // The result is a set, so components reached more than once appear only once.
      result.addAll(childComponents);
      if (recursive)
      {
        for (FormComponent childComponent : childComponents)
        {
          if (childComponent instanceof GroupComponent)
          {
            result.addAll(((Group)((GroupComponent)childComponent).getValue()).getChildComponents(recursive));
          }
          else if (childComponent instanceof RepeatComponent)
          {
              result.addAll(((Repeat)((RepeatComponent)childComponent).getValue()).getChildComponents(recursive));
          }
        }
      }
      return result;
    }

    protected void initComponents()
    {
      //overwrite me!
    }

    public void addRenderedComponent(N localName)
    {
      // Created on first use; duplicates are kept, and the lookup in isAlreadyRendered is a linear
      // scan.
      if (alreadyRendered == null) alreadyRendered = new ArrayList<N>(4);
      alreadyRendered.add(localName);
    }

    public boolean isAlreadyRendered(N localName)
    {
      return alreadyRendered != null && alreadyRendered.contains(localName);
    }
}
