package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.DefinitionException;
import de.obvetec.forms.render.ComponentRenderer;
import de.obvetec.forms.type.Option;
import de.obvetec.forms.type.QualifiedSelectable;
import de.obvetec.forms.type.TreeNodeFactory;
import de.obvetec.util.Strings;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
* Abstract renderer class for an optionTree
*
 */
public abstract class AbstractTreeRenderer<O> extends HtmlComponentRenderer<O> {

	/**
	 * Parameter to define the maximum depth of node levels that are rendered when loading the tree initially. 
	 */
	public static final String PARAM_OPEN_DEPTH = "open-depth";
	
	/**
	 * Controls the behaviour of control-key-required semantics. 
	 * Supported values are 'true' (default) and 'false'
	 */
	public static final String PARAM_CTRL_REQUIRED = "ctrl-required";
	
	/**
	 * An optional element-selection-filter, defining that only elements of a specific type (e.g. leafs or folders) can be selected
	 */
	public static final String PARAM_SELECTABLE = "selectable";
	public static final String SELECTABLE_FOLDER = "folder";
	public static final String SELECTABLE_LEAF = "leaf";
	
	private static final String FRAGMENT_NODE = "node_";
	
	private static final String CLASS_ITEM = "fe_node_item";
	private static final String CLASS_NODE_OPEN = "fe_node_open";
	private static final String CLASS_NODE_CLOSED = "fe_node_closed";
	private static final String CLASS_NODE_EMPTY = "fe_node_empty";
	private static final String CLASS_NODE_INPATH = "fe_node_in_path";
	private static final String CLASS_SELECTED = "fe_node_selected";
	

	
	private String selectable;
	private boolean ctrlRequired = true;
	
	@Override
	protected RendererParameterConfiguration createParameterConfiguration() {
		return new RendererParameterConfiguration() {
			public void setParameter(String name, String value) throws DefinitionException {
				super.setParameter(name, value);
				if (PARAM_SELECTABLE.equals(name)) {
					selectable = value;
				} else if (PARAM_CTRL_REQUIRED.equals(name)) {
					// Any value other than "false" (case-insensitive), including null, keeps
					// ctrl-required semantics switched on.
					ctrlRequired = !"false".equalsIgnoreCase(value);
				}
			}
		};
	}
	
	protected boolean isCtrlRequired() {
		return ctrlRequired;
	}
	
	
	/**
	 * renders an option-list recursively
	 */
	protected void renderNodes(List<Option> options, TreeNodeFactory nodeFactory, TreeState state, ComponentContext context, int openDepth, Locale locale, XHTMLWriter out) throws XMLStreamException {
		out.writeStartElement("ul");
		out.writeClassAttribute("fe_tree_nodes");
		
		for(Option option : options) {
			renderNode(option, nodeFactory, state, context, openDepth, locale, out, true);
		}
	
		out.writeEndElement();
	}
	
	
	
	
	private void renderNode(Option option, TreeNodeFactory nodeFactory, TreeState state, ComponentContext context, int openDepth, Locale locale, XHTMLWriter out, boolean writeListElement) throws XMLStreamException {
		context.addUsedOption(option);
		
		String optionValue = option.getValue();
		
		boolean inPath = state.isInSelectedPath(option);
		boolean selected = state.isSelected(option);
		

		// Each recursion level lowers openDepth by one, so openDepth 2 opens the top level and its
		// children, and deeper folders stay closed unless the state lists them as open. Fragment
		// rendering passes 0, so only the tree state decides there.
		boolean defaultOpen = openDepth > 0;

		// This call also records default-open nodes in the state, so a later fragment request sees
		// them as open.
		String itemClass = getItemClass(nodeFactory, option, state, defaultOpen);

		String elementName = FRAGMENT_NODE + escapeValue(optionValue);
		
		if (writeListElement) {
			writeListElement(out, itemClass, inPath, selected);
		}

		boolean renderToggle = true;
		if (renderToggle) {
			out.writeDivStart(null, "fe_node_opener", itemClass);
			// Only folders with children get a fold handler; leaves and empty folders render an
			// inert opener.
			if (CLASS_NODE_OPEN.equals(itemClass) || CLASS_NODE_CLOSED.equals(itemClass)) {
				out.writeAttribute("onclick", "foldNode(this,'"+elementName+"');");
			}
			out.writeEndElement();
		}

		String iconClass = option.getStyleClass();
		if (iconClass != null) {
			if (selected && option.getSelectedStyleClass() != null) {
				iconClass = option.getSelectedStyleClass();
			}
			out.writeDivStart(null, "fe_node_icon", iconClass);
			out.writeEndElement();
		}
		String onClick = null;
		boolean isSelectable = isSelectable(option, itemClass);
		if (isSelectable) {
			// Multi-select trees call the "m"-prefixed handler. With ctrl-required on, the click
			// event is passed instead of the element.
			onClick = (state.isMultiSelect ? "m" : "") + "setNode("+(ctrlRequired?"event":"this")+",'"+escapeValue(optionValue)+"');";
		}
		out.writeScriptLabel(option.getLabel(locale), onClick, "fe_node_label", isSelectable ? null : "fe_option_disabled");
	
		// if level is exceeded but node is leaf, we don't want to render children
		if (CLASS_NODE_OPEN.equals(itemClass)) {
			renderNodes(nodeFactory.getChildNodes(option), nodeFactory, state, context, openDepth - 1, locale, out);
		}
		if (writeListElement) {
			out.writeEndElement(); // END LI
		}
	}

	// returns true if the given node is a valid selection elemnet
	private boolean isSelectable(Option option, String itemClass) {
		if (!QualifiedSelectable.Helper.isSelectable(option)) {
			return false;
		}
		if (selectable == null) {
			return true;
		}
		// With a filter set, only leaves are selectable for "leaf" and only non-leaves (open,
		// closed or empty) for "folder". Any other value makes nothing selectable.
		if (CLASS_ITEM.equals(itemClass)) {
			return SELECTABLE_LEAF.equals(selectable);
		} else {
			return SELECTABLE_FOLDER.equals(selectable);
		}
	}

	private String escapeValue(String optionId) {
		// Backslashes must be escaped first, or the backslashes added for quotes would be doubled
		// again: a'b becomes a\'b, not a\\'b.
		optionId = Strings.replace(optionId, "\\", "\\\\");
		optionId = Strings.replace(optionId, "'", "\\'");
		optionId = Strings.replace(optionId, "\"", "\\\"");
		return optionId;
	}

	private String getItemClass(TreeNodeFactory nodeFactory, Option option, TreeState state, boolean defaultOpen) {
		String itemClass = CLASS_ITEM;
		
		if (!nodeFactory.isLeaf(option)) {
			boolean hasChilds = nodeFactory.hasChildNodes(option);
			if (hasChilds) {
				if (defaultOpen) {
					// Open nodes are remembered here so that the open state matches what was
					// rendered.
					state.addOpenNode(option);
				}
				boolean isOpen = defaultOpen || state.isOpen(option);
				itemClass = isOpen ? CLASS_NODE_OPEN : CLASS_NODE_CLOSED;
			} else {
				itemClass = CLASS_NODE_EMPTY;
			}
		}
		return itemClass;
	}
	

	private void writeListElement(XHTMLWriter out, String openStateClass, boolean inPath, boolean isSelected) throws XMLStreamException {
		if (inPath) {
			openStateClass += " " + CLASS_NODE_INPATH;
		}
		if (isSelected) {
			openStateClass += " " + CLASS_SELECTED;
		}
		out.writeStartElement("li");
		out.writeClassAttribute("fe_tree_node", openStateClass);
	}

	
	@Override
	protected String getFirstFieldId(String componentId) {
		return null;
	}
	
	protected void doRenderHtmlFragment(Object value, ComponentContext cContext, String rendererId, String fragmentName, Locale locale, XHTMLWriter out) throws XMLStreamException {
		if (fragmentName.startsWith(FRAGMENT_NODE)) {
			// NOTE: the pathElements cannot be set on the level of the appropriate node-rendering
			// its not possible to determine, if this particular node is an interim-node of the selected path
			// without setting ALL the path-elements first. so we have to get the selected PATH for this node first
			// before we can render it itself
			String nodeId = fragmentName.substring(FRAGMENT_NODE.length());
			TreeNodeFactory nodeFactory = cContext.getCurrentOptionTree();
			TreeState state = (TreeState) cContext.getRenderState(AbstractTreeRenderer.this);
			
			if (state.isMultiSelect) {
				state.setSelectedElements((List)value, nodeFactory, false);
			} else {
				state.setPathElements((String) value, nodeFactory, false);
			}
			Option option = nodeFactory.getNode(nodeId);
			// Toggling before rendering makes a closed node render open together with its
			// children, and an open node render closed.
			state.changeNodeOpener(option);
			// The surrounding list item is not written for a fragment; only the node's inner
			// markup is produced.
			renderNode(option, nodeFactory, state, cContext, 0, locale, out, false);
		}
	}

	@Override
	protected String getRendererClass() {
		return "fe_tree_renderer";
	}

	/**
	 * The Tree-State is a renderer-state, that is contextional for one renderer, but shared between the main-rendering
	 * and the fragment-rendering (rendering fragments for new expanded nodes).
	 */
	protected static class TreeState {
		
		private List<Option> openNodes;
		private List<Option> pathNodes;
		/**
		 * Only setSelectedElements sets this flag, and no method of this class sets it back to
		 * false.
		 */
		private boolean isMultiSelect;
		private Option selectedNode;
		private List<Option> selectedNodes;
		
		public TreeState() {
			openNodes = new ArrayList<Option>();
			pathNodes = new ArrayList<Option>();
			isMultiSelect = false;
			selectedNode = null;
			selectedNodes = null;
		}
		
		public boolean isInSelectedPath(Option option) {
			return pathNodes.contains(option);
		}
		
		public boolean isSelected(Option option) {
			if (isMultiSelect) {
				return selectedNodes != null && selectedNodes.contains(option);
			} else {
				return selectedNode != null && selectedNode.equals(option);
			}
		}
		
		public boolean isOpen(Option node) {
			return openNodes.contains(node);
		}
		
		private void setSelected(Option value) {
			if (isMultiSelect) {
				getSelectedNodes().add(value);
			} else {
				selectedNode = value;
			}
		}
		
		private List<Option> getSelectedNodes() {
			if (selectedNodes == null) {
				selectedNodes = new ArrayList<Option>(4);
			}
			return selectedNodes;
		}
		
		private void removeSelected(Option value) {
			if (isMultiSelect) {
				getSelectedNodes().remove(value);
			} else {
				// In single-select mode any removal clears the selection, whatever value is
				// passed.
				selectedNode = null;
			}
		}
		
		void addPathNode(Option node) {
			pathNodes.add(node);
		}
		
		void resetSelection() {
			if (isMultiSelect) {
				// Multi-select keeps pathNodes; only single-select clears the path together with
				// the selection.
				selectedNodes = null;
			} else {
				selectedNode = null;
				pathNodes.clear();
			}
		}
		
		void addOpenNode(Option node) {
			if (!openNodes.contains(node)) {
				openNodes.add(node);
			}
		}

		void removeOpenNode(Option node) {
			openNodes.remove(node);
		}

		void changeNodeOpener(Option node) {
			if (isOpen(node)) {
				openNodes.remove(node);
			} else {
				addOpenNode(node);
			}
		}
		

		
		/**
		 * sets the selected node and its path-nodes.
		 * by nature, it's impossible to set the path elements without knowing of ALL available options. You can set any arbitrary option-value, but to successfully
		 * set the list of path-nodes the selected-node has to be known (and propably rendered) at this very position. Its not possible to retrieve that information
		 * lazy or by analyzing a datastructure!
		 * @param outputValue
		 */
		protected void setPathElements(String outputValue, TreeNodeFactory nodeFactory, boolean openPathElements) {
			// The path holds every ancestor of the selected node up to the root, but not the node
			// itself.
			resetSelection();
			Option nodeOption = nodeFactory.getNode(outputValue);
			setSelected(nodeOption);
			Option parent = nodeFactory.getParentNode(nodeOption);
			while (parent != null) {
				addPathNode(parent);
				if (openPathElements) {
					addOpenNode(parent);
				}
				parent = nodeFactory.getParentNode(parent);
			}
		}

		/**
		 * switches to multi-selection and selects the nodes of the given values.
		 * @param values
		 * @param nodeFactory
		 * @param openPathElements if true, all parents of the selected nodes are opened
		 */
		protected void setSelectedElements(List<String> values, TreeNodeFactory nodeFactory, boolean openPathElements) {
			// The flag must be set before resetSelection so that the multi-select branch clears
			// selectedNodes.
			isMultiSelect = true;
			resetSelection();
			// A null list leaves the selection empty.
			if (values != null) {
				for (String value : values) {
					Option nodeOption = nodeFactory.getNode(value);
					setSelected(nodeOption);
					if (openPathElements) {
						Option parent = nodeFactory.getParentNode(nodeOption);
						while (parent != null) {
							addOpenNode(parent);
							parent = nodeFactory.getParentNode(parent);
						}
					}
				}
			}
		}

		protected void addSelectedElement(String value, TreeNodeFactory nodeFactory) {
			Option option = nodeFactory.getNode(value);
			setSelected(option);
		}

		protected void removeSelectedElement(String value, TreeNodeFactory nodeFactory) {
			Option option = nodeFactory.getNode(value);
			removeSelected(option);
		}
		

	}
	


}
