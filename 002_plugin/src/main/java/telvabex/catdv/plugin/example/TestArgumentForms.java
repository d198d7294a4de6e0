/*
 * Builds a demonstration command whose form mixes many control types, and answers the client's
 * interactive events by returning updates for the named controls. getArgumentForm reads the
 * instance state (the two picker lists, the flat table's row count and the tree of DataItem rows),
 * processEvent changes that state and sends back rebuilt values, and execute handles the final
 * submit buttons. The tree is shown by flattening only its expanded branches into rows
 * (getDataItemArray and appendDataItems), so every row index the client sends refers to that
 * flattened view. Showing the progress dialog hands control to a fresh ProgressMonitor, whose
 * updates depend on elapsed time.
 */
package telvabex.catdv.plugin.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import telvabex.catdv.plugin.AbstractCommand3;
import telvabex.catdv.plugin.ArgumentForm;
import telvabex.catdv.plugin.ArgumentFormItem;
import telvabex.catdv.plugin.ArgumentFormItemUpdate;
import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.CommandParameters3;
import telvabex.catdv.plugin.CommandResponse;

/**.  example command to demonstrate the argument form elements and behaviour. It describes the form to the CatDV UI
 * and processes interactive changes from the various form controls.
 */
public class TestArgumentForms extends AbstractCommand3
{
	/**
	 * multiSelect events send positions in this array, and processEvent maps them back to names
	 * through it, so its order must match the order shown in the form.
	 */
	private static final String[] COUNTRIES = { "United Kingdom", "France", "Germany", "Italy", "Japan", "Canada", "United States", "Russia" };
	
	private static final String[] CITIES = { "", "London", "Paris", "New York", "Frankfurt" };

	
	
	/**
	 * Mutable ArrayLists, because the picker buttons move values between the two lists; the form
	 * reads their current contents each time it is built.
	 */
	private List<String> lhsList = new ArrayList<>(Arrays.asList("Value 1", "Value 2", "Value 3"));
	private List<String> rhsList = new ArrayList<>(Arrays.asList("Value 4", "Value 5", "Value 6"));

	/**
	 * Row count of the flat data table; the Add and Delete buttons change it by one, and the
	 * Delete branch only runs while it is above zero, so it never goes negative.
	 */
	private int numDataRows = 8;

	
	/**.  an example DataItem class with a name, date, status, percentage and children - mapped to the various columns of the 
	 * hierarchical data table we test.
	 */
	private static class DataItem
	{
		/**
		 * Cell text for the four table columns, in the same order as the column headers.
		 */
		public String name;
		public String date;
		public String status;
		public String percentage;
		
		/**
		 * A null list marks a leaf; any non-null list, even an empty one, makes the row show a
		 * disclosure marker and lets children be added or revealed.
		 */
		public List<DataItem> children;

		public boolean expanded = false;
		/**
		 * Nesting level, rewritten by appendDataItems on every walk of the tree, so it is only
		 * current right after a flatten.
		 */
		public int depth = 0;
		
		public DataItem(String name, String date, String status, String percentage, DataItem[] children)
		{
			this.name = name;
			this.date = date;
			this.status = status;
			this.percentage = percentage;
			// Copies the array into an ArrayList so that children can be added later through Add
			// Child.
			this.children = children != null ? new ArrayList<>(Arrays.asList(children)) : null;
		}
		
		
		/**
		 * Relies on depth having been set by the latest walk; getDataItemData keeps that order by
		 * flattening first.
		 */
		public String[] getAsArray(boolean includeHiearchyMarkup)
		{
			String hiearchyInfo = "";
			// One bar per level, then "[-]" or "[+]" for rows with children; for example, a
			// collapsed parent at depth 2 gets the prefix "||[+]" before its name.
			if (includeHiearchyMarkup) {
				for (int i = 0; i < depth; i++)
					hiearchyInfo += "|";
	
				if (children != null)
					hiearchyInfo += expanded ? "[-]" : "[+]";
			}
			
			return new String[] { hiearchyInfo + name, date, status, percentage };
		}
	}

	
	// This is our hierarchical list of data items...
	private static final DataItem[] staticDataItems = { new DataItem("Example DataItem 1", "2016-10-06", "Running", "34%", null),
													new DataItem("Example DataItem 2", "2016-10-06", "Complete", "100%", null),
													new DataItem("Example DataItem 3", "2016-10-06", "Queued", "", new DataItem[] {
											new DataItem("Example DataItem 3 Child 1", "2016-09-06 10:13:23", "Copying", "62%", null),
											new DataItem("Example DataItem 3 Child 2", "2016-07-13 11:13:23", "Verifying", "33%", null),
											new DataItem("Example DataItem 3 Child 3", "2016-03-07 12:13:23", "Complete", "75%", null),
											new DataItem("Example DataItem 3 Child 4", "2016-05-21 13:13:23", "Copying", "10%", null),
											new DataItem("Example DataItem 3 Child 5", "2016-02-29 14:13:23", "Queued", "", null) }),
													new DataItem("Example DataItem 4", "2016-10-06", "Complete", "100%", null),
													new DataItem("Example DataItem 5", "2016-10-06", "Complete", "100%", null),
													new DataItem("Example DataItem 6", "2016-10-06", "Complete", "100%", null),
													new DataItem("Example DataItem 7", "2016-10-06", "Complete", "100%", null),
													new DataItem("Example DataItem 8", "2016-10-06", "Complete", "100%", null),
												  };

	// A writable List copy of the static data items.
	private List<DataItem> items = new ArrayList<>(Arrays.asList(staticDataItems));

	
	
	
	/**
	 * The numeric arguments are passed unchanged to AbstractCommand3.
	 */
	public TestArgumentForms()
	{
		super("Test Argument Form", 774, 0);
	}

	
	/**.  return the description of our form, a mix of many different controls.
	 */
	@Override
	public ArgumentForm getArgumentForm(ClientContext3 context)
	{
		// Each item name is the key under which the client returns its value in the params map,
		// and button events arrive as name plus "." plus label, such as "pickerButtons1.Add >",
		// which is what processEvent matches on.
		return new ArgumentForm("Plugin Form Test", "800x700,resizable", new ArgumentFormItem[] {
				
				// Here is a label with horizontally-adjacent controls in the same row.
				new ArgumentFormItem("label2", "Multiple controls in one flow (and an example of a label spanning multiple columns)", 
															ArgumentForm.TYPE_LABEL, ""),
				
				new ArgumentFormItem("home/away", "Home/Away", ArgumentForm.TYPE_ROW, "span:2", new ArgumentFormItem[] {
						new ArgumentFormItem("home", null, ArgumentForm.TYPE_TEXT),
						new ArgumentFormItem("away", null, ArgumentForm.TYPE_TEXT),
						new ArgumentFormItem("either", "Either", ArgumentForm.TYPE_CHECKBOX),
						new ArgumentFormItem("alertButton", ArgumentForm.TYPE_BUTTONS, "horizontal", new String[] { "Show Alert", "Ask Question" }),
						}),
				
				// Some tabs containing nested controls for the next few sections of our form
				new ArgumentFormItem("tabSummary", "Basic Controls", ArgumentForm.TYPE_TAB, "vfill,cols:2", new ArgumentFormItem[] {
						new ArgumentFormItem("textbox", "Text Field", ArgumentForm.TYPE_TEXT),
						
						new ArgumentFormItem("picklist", "Fixed Pick List", ArgumentForm.TYPE_LIST, new String[] {"Red", "Orange", "Yellow", "Green", "Blue", "Purple", "Pink", "Black"}),
						
						new ArgumentFormItem("password", "Password Field", ArgumentForm.TYPE_PASSWORD),
						new ArgumentFormItem("multiList", "Multiple Pick List", ArgumentForm.TYPE_MULTILIST, new String[] {"Red", "Orange", "Yellow", "Green", "Blue", "Purple", "Pink", "Black"}),
						new ArgumentFormItem("combobox", "Editable Combo", ArgumentForm.TYPE_COMBO, new String[] { "", "London", "Paris", "New York", "Frankfurt" }),
						
						new ArgumentFormItem("password2", "Password Field", ArgumentForm.TYPE_PASSWORD),
						new ArgumentFormItem("readonly", "Read-only Field", ArgumentForm.TYPE_TEXT, "readonly", "Non-editable text"),
						
						new ArgumentFormItem("textarea", "Multiline Text", ArgumentForm.TYPE_MULTILINE, "span:2"),
									}),
				new ArgumentFormItem("tabEvents", "Events", ArgumentForm.TYPE_TAB, new ArgumentFormItem[] {
						new ArgumentFormItem("label2", "Selected radio button, checkbox etc. appears in 'Selection' text box", ArgumentForm.TYPE_LABEL),

						new ArgumentFormItem("radios", "Radio Buttons", ArgumentForm.TYPE_RADIO, "events", new String[] { "One FM", "Radio 2", "Radio 3", "BBC 4" }), 
						new ArgumentFormItem("checkboxes", "Multi Checkboxes", ArgumentForm.TYPE_CHECKBOX, "events", new String[] { "Red", "Green", "Blue" }),
						
						new ArgumentFormItem("picklist2", "Pick List", ArgumentForm.TYPE_LIST, "events", CITIES),
						
						new ArgumentFormItem("multiSelect", "Multi Select", ArgumentForm.TYPE_MULTISELECT, "events", COUNTRIES),
						new ArgumentFormItem("txtSelection", "Selection", ArgumentForm.TYPE_TEXT)
			 		}),
				
				// A layout panel containing lists and buttons, which we control dynamically
				new ArgumentFormItem("tabPicker", "Picker", ArgumentForm.TYPE_TAB, new ArgumentFormItem[] {
						new ArgumentFormItem("label2", "A long spanning label that goes over several layout columns", ArgumentForm.TYPE_LABEL, "span4"),
						new ArgumentFormItem("picker", ArgumentForm.TYPE_PANEL, "vfill,cols:4", new ArgumentFormItem[] {
								new ArgumentFormItem("lhsList", ArgumentForm.TYPE_MULTISELECT, "rows:12,web.width:4", lhsList.toArray(new String[lhsList.size()])),
								new ArgumentFormItem("pickerButtons1", ArgumentForm.TYPE_BUTTONS, "vertical,hfill:false,web.width:2", new String[] { "Add >", "< Remove" }),
								new ArgumentFormItem("rhsList", ArgumentForm.TYPE_MULTISELECT, "rows:12,web.width:4", rhsList.toArray(new String[rhsList.size()])),
								new ArgumentFormItem("pickerButtons2", ArgumentForm.TYPE_BUTTONS, "vertical,hfill:false,web.width:2", new String[] { "Up", "Down" })
				 				})
					}),
				
				
				new ArgumentFormItem("tabHiearchy", "Hiearchy", ArgumentForm.TYPE_TAB, new ArgumentFormItem[] {

						// A table containing hierarchical (indeed tree) data...
						new ArgumentFormItem("hierarchicalDataTable", ArgumentForm.TYPE_DATATABLE, "vfill,events,hierarchical", "2", 
								new String[] {"Name", "Queued Date", "Status", "Percentage"}, getDataItemData(true)),
						
						// ... and some buttons to control it
						new ArgumentFormItem("hierarchyButtons", ArgumentForm.TYPE_BUTTONS, new String[] { "Add", "Add Child", "Delete" }),						
					}), 
				
				// A table containing flat data...
				new ArgumentFormItem("tabDetails", "Data Table", ArgumentForm.TYPE_TAB, new ArgumentFormItem[] {
						
						new ArgumentFormItem("datatable", ArgumentForm.TYPE_DATATABLE, "vfill,events,multi-select", "3", 
												new String[] {"Column 1", "Column 2", "Column 3", "Column 4", "Column 5", "Column 6", "Column 7", "Column 8"}, buildData(numDataRows, 8)),
						new ArgumentFormItem("txtDataSelection", "Selection", ArgumentForm.TYPE_TEXT),
						
						// ... and some buttons to control it
						new ArgumentFormItem("dataTableButtons", ArgumentForm.TYPE_BUTTONS, new String[] { "Add", "Delete"}),						
				}), 
				
				
				new ArgumentFormItem("tabHTML", "HTML", ArgumentForm.TYPE_TAB, new ArgumentFormItem[] {
						
						new ArgumentFormItem("hmtlTest", ArgumentForm.TYPE_HTML, "vfill", "<h1>Heading 1</h1>" + 
										"<p>Some nicely <i>formatted</i> text.</p>" +
										"<p>With things like bullet lists:</p>" +
										"<ul><li>Item 1<li>Item 2<li>Item 2</ul>"),
				}),
				
				
				
				new ArgumentFormItem("tabOuter", "Nested Tabs", ArgumentForm.TYPE_TAB, new ArgumentFormItem[] {
						new ArgumentFormItem("label3", "Tabs can contain other tabs", ArgumentForm.TYPE_LABEL, "span4"),
						
						new ArgumentFormItem("tabInner", "Tab 1", ArgumentForm.TYPE_TAB, new ArgumentFormItem[] {
							new ArgumentFormItem("label3", "Tab 1", ArgumentForm.TYPE_LABEL),
							}),
						new ArgumentFormItem("tabInner", "Tab 2", ArgumentForm.TYPE_TAB, new ArgumentFormItem[] {
							new ArgumentFormItem("label3", "Tab 2", ArgumentForm.TYPE_LABEL),
							}),
						new ArgumentFormItem("tabInner", "Tab 3", ArgumentForm.TYPE_TAB, new ArgumentFormItem[] {
							new ArgumentFormItem("label3", "Tab 3", ArgumentForm.TYPE_LABEL),
							}),
					}),
				
				new ArgumentFormItem("submit_buttons", ArgumentForm.TYPE_SUBMIT, new String[] { "Show Progress Dialog", "Print Arguments" }),
		});
	}
	
		
	/**.  handle the submit buttons: print the arguments or show a progress dialog.
	 */
	@Override
	public CommandResponse execute(ClientContext3 context, CommandParameters3 params) throws Exception
	{
		CommandResponse response = new CommandResponse();
		
		// The event is the label of the submit button that was pressed.
		if (params.event.equals("Print Arguments")) {
			StringBuffer buff = new StringBuffer();
			// Writes one "name: value" line per submitted parameter, then the event itself as the
			// last line.
			for (String name : params.parameters.keySet())
				buff.append(name).append(": ").append(params.parameters.get(name)).append("\n");
			buff.append("event").append(": ").append(params.event);
	
			response.message = buff.toString();
			response.resultMode = 0;
		}else if (params.event.equals("Show Progress Dialog")){
			response.resultMode = 4;
			// A new ProgressMonitor each time, so its start time, and therefore its progress,
			// begins at the moment the button is pressed.
			response.chainedAction = new ProgressMonitor();
		}
	
		return response;
	}

	
	/**.  handle interactive events from the form controls and return the resulting control updates.
	 */
	@Override
	public ArgumentFormItemUpdate[] processEvent(ClientContext3 context, String event, Map<String, String> params)
	{
		List<ArgumentFormItemUpdate> updates = new ArrayList<>();
		
		// Selections in the two picker lists arrive as comma-separated positions; any absent or
		// unreadable value becomes an empty array, so the move branches below are skipped.
		int[] lhsIndexes = extractIntArray(params.get("lhsList"));
		int[] rhsIndexes = extractIntArray(params.get("rhsList"));
		
		// Flattened before any change below, so row indexes from the client match what the table
		// showed when the event was sent.
		DataItem[] expandedDataItemArray = getDataItemArray();
		
		if (event.equals("pickerButtons1.Add >") && lhsIndexes.length > 0) {
			// Indexes are read against this unchanged copy; with [V1, V2, V3] and selection 0,2,
			// V1 and then V3 move, whereas reading from the shrinking list would find index 2 out
			// of range after V1 is removed.
			List<String> originalLhsList = new ArrayList<>(lhsList);		// copy
			for (int lhsIndex : lhsIndexes) {
				if (lhsIndex < originalLhsList.size()) {
					String value = originalLhsList.get(lhsIndex);
					rhsList.add(value);
					lhsList.remove(value);
				}
			}
			
			updates.add(new ArgumentFormItemUpdate("lhsList", null, lhsList.toArray(new String[lhsList.size()])));
			// Selects the last row of the right-hand list, which is the last value just moved.
			updates.add(new ArgumentFormItemUpdate("rhsList", "" + (rhsList.size() - 1), rhsList.toArray(new String[rhsList.size()])));
			
		}else if (event.equals("pickerButtons1.< Remove") && rhsIndexes.length > 0) {
			List<String> originalRhsList = new ArrayList<>(rhsList);
			for (int rhsIndex : rhsIndexes) {
				if (rhsIndex < originalRhsList.size()) {
					String value = originalRhsList.get(rhsIndex);
					lhsList.add(value);
					rhsList.remove(value);
				}
			}
			
			updates.add(new ArgumentFormItemUpdate("lhsList", "" + (lhsList.size() - 1), lhsList.toArray(new String[lhsList.size()])));
			updates.add(new ArgumentFormItemUpdate("rhsList", null, rhsList.toArray(new String[rhsList.size()])));

			
		}else if (event.equals("dataTableButtons.Add")) {
			// Increments before building, so an 8-row table is rebuilt with 9 rows and the
			// selection "8" lands on the new last row.
			updates.add(new ArgumentFormItemUpdate("datatable", "" + numDataRows, buildData(++numDataRows, 8)));
			
		}else if (event.equals("dataTableButtons.Delete") && numDataRows > 0) {
			updates.add(new ArgumentFormItemUpdate("datatable", "0" , buildData(--numDataRows, 8)));
			
		
		}else if (event.equals("hierarchyButtons.Add")) {
			// Appended at the top level, so its row follows every current row; with 8 collapsed
			// top-level items the old flattened length 8 is exactly the new row's index.
			items.add(new DataItem("Example DataItem " + (items.size() + 1), "2016-10-06", "Queued", "0%", null));
			updates.add(new ArgumentFormItemUpdate("hierarchicalDataTable", "" + expandedDataItemArray.length, getDataItemData(true)));
			
		}else if (event.equals("hierarchyButtons.Add Child")){
			// The table's selected row as a flattened index; with nothing selected it is -1 and
			// the range check skips the action.
			int selectedIndex = params.get("hierarchicalDataTable") != null ? Integer.parseInt(params.get("hierarchicalDataTable")) : -1;
			if (selectedIndex >= 0 && selectedIndex < expandedDataItemArray.length) {
				DataItem parent = expandedDataItemArray[selectedIndex];
				if (parent.children == null)
					parent.children = new ArrayList<>();	// ensure list exists
				
				parent.children.add(new DataItem("Example DataItem " + (items.size() + 1), "2016-10-06", "Queued", "0%", null));
				// Expanded so that the new child shows at once; the reply keeps the parent row
				// selected.
				parent.expanded = true;
				
				updates.add(new ArgumentFormItemUpdate("hierarchicalDataTable", "" + selectedIndex, getDataItemData(true)));
			}
			
		} else if (event.equals("hierarchyButtons.Delete") && expandedDataItemArray.length > 0) {
			int selectedIndex = params.get("hierarchicalDataTable") != null ? Integer.parseInt(params.get("hierarchicalDataTable")) : -1;
			if (selectedIndex >= 0 && selectedIndex < expandedDataItemArray.length) {
				DataItem itemToDelete = expandedDataItemArray[selectedIndex];
				deleteDataItem(items, itemToDelete);
				// Moves the selection back one row when the deleted row was last; for example,
				// with 8 rows and row 7 deleted, row 6 is selected.
				updates.add(new ArgumentFormItemUpdate("hierarchicalDataTable", Integer.toString(Math.min(selectedIndex, expandedDataItemArray.length - 2)), getDataItemData(true)));
			}
			
			
		}else if (event.startsWith("hierarchicalDataTable.discloser.")) {
			// The row index follows the fixed prefix, so "hierarchicalDataTable.discloser.2"
			// toggles the third visible row, and the table is rebuilt with that row selected.
			int rowIndex = Integer.parseInt(event.substring("hierarchicalDataTable.discloser.".length()));
			getDataItem(rowIndex).expanded = !getDataItem(rowIndex).expanded;
			updates.add(new ArgumentFormItemUpdate("hierarchicalDataTable", Integer.toString(rowIndex), getDataItemData(true)));
			
			
		}else if (event.equals("autolist")) {
			updates.add(new ArgumentFormItemUpdate("autolistResult", params.get("autolist")));
			
		}else if (event.equals("picklist2")){
			updates.add(new ArgumentFormItemUpdate("txtSelection", params.get("picklist2")));
			
		}else if (event.startsWith("radios")) {
			// Event names carry the chosen label after the dot, so "radios.Radio 2" puts "Radio 2"
			// in the Selection box.
			updates.add(new ArgumentFormItemUpdate("txtSelection", event.substring("radios.".length())));
			
		} else if (event.startsWith("checkboxes")) {
			// The checked values arrive one per line and are shown comma-separated.
			updates.add(new ArgumentFormItemUpdate("txtSelection", params.get("checkboxes").replace('\n', ',')));
			
			
		} else if (event.startsWith("multiSelect")) {
			
			String selectedCountries = "";
			// The selection arrives as comma-separated indexes into COUNTRIES. Out-of-range
			// indexes are skipped, and an absent, empty or non-numeric value selects nothing.
			for (int selectedIndex : extractIntArray(params.get("multiSelect"))) {
				if (selectedIndex >= 0 && selectedIndex < COUNTRIES.length) {
					if (selectedCountries.length() > 0)
						selectedCountries += ",";
					
					selectedCountries += COUNTRIES[selectedIndex];
				}
			}
			
			updates.add(new ArgumentFormItemUpdate("txtSelection", selectedCountries));
			
			
		} else if (event.startsWith("datatable")) {
			if (params.get("datatable") != null) {
				// The selected rows arrive as comma-separated indexes, so "0,3" becomes "Row 0,
				// Row 3".
				String[] strSelectedIndexes = params.get("datatable").split(",");
				StringBuilder selectedItems = new StringBuilder();
				for (String strSelectedIndex : strSelectedIndexes) {
					if (selectedItems.length() > 0)
						selectedItems.append(", ");
					
					selectedItems.append("Row " + Integer.parseInt(strSelectedIndex));
				}
			
				updates.add(new ArgumentFormItemUpdate("txtDataSelection", selectedItems.toString()));
			}
		}else if (event.equals("alertButton.Show Alert")){
			// The special item names in these two updates stand for a dialog rather than a form
			// control; the question's answers are offered as choices.
			updates.add(new ArgumentFormItemUpdate("!ALERT!", "This is an alert"));
			
		}else if (event.equals("alertButton.Ask Question")){
			updates.add(new ArgumentFormItemUpdate("!QUESTION:favouriteColor!", "What is your favourite colour?", new String[] { "Red", "Green", "Blue" }));
			
		}else if (event.startsWith("favouriteColor.")) {
			// The reply to the question arrives as an event beginning "favouriteColor.", and the
			// chosen label after the dot is copied into the home text field.
			updates.add(new ArgumentFormItemUpdate("home", event.substring(event.indexOf(".") + 1)));
		}
		
		// Empty when no branch matched, so unknown events leave the form unchanged.
		return updates.toArray(new ArgumentFormItemUpdate[updates.size()]);
	}


	/**.  build a table of placeholder cell text.
	 */
	private String[][] buildData(int rows, int cols)
	{
		// Each cell names its own position, so cell (1,2) reads "Row 1,Col 2"; zero rows give an
		// empty table.
		String[][] data = new String[rows][cols];
		for (int row = 0; row < rows; row++)
			for (int col = 0; col < cols; col++)
				data[row][col] = "Row " + row + ",Col " + col;
		
		return data;
	}
	
	
	/**.  for a given row, return the DataItem in question...
	 */
	private DataItem getDataItem(int index)
	{
		// we need to walk the structure...
		DataItem[] expandedDataItemArray = getDataItemArray();
		
		// An index past the visible rows gives null.
		if (index < expandedDataItemArray.length)
			return expandedDataItemArray[index];
		else
			return null;
	}
	

	/**.  construct the table rows for the currently visible (expanded) data items.
	 */
	private String[][] getDataItemData(boolean includeHiearchy)
	{
		// One String[] per visible row, built by the same flatten that sets each item's depth
		// before getAsArray reads it.
		List<String[]> itemData = new ArrayList<>();
		
		// we need to walk the structure...
		DataItem[] expandedDataItemArray = getDataItemArray();
		
		for (DataItem item : expandedDataItemArray)
			itemData.add(item.getAsArray(includeHiearchy));
	
		return itemData.toArray(new String[itemData.size()][]);
	}


	/**.  flatten the visible data items into an array, one per table row.
	 */
	private DataItem[] getDataItemArray()
	{
		// we need to walk the structure...
		List<DataItem> expandedDataItemList = new ArrayList<>();
		
		// Walks from the top-level list at depth 0, so the result reflects the current expanded
		// flags.
		appendDataItems(items, expandedDataItemList, 0);
	
		return expandedDataItemList.toArray(new DataItem[expandedDataItemList.size()]);
	}


	/**.  recursive routine to add DataItems to the DataItem list.
	 */
	private void appendDataItems(List<DataItem> itemList, List<DataItem> expandedDataItemList, int depth)
	{
		// Lists each item before its children, and the children only when the item is expanded;
		// with item 3 expanded and its five children shown, the eight top-level items give 13
		// rows.
		for (DataItem item : itemList) {
			item.depth = depth;
			
			expandedDataItemList.add(item);
			if (item.children != null && item.expanded)
				appendDataItems(item.children, expandedDataItemList, depth + 1);
		}
	}

	
	/**.  remove an item from the list or from the children of any expanded item.
	 */
	private boolean deleteDataItem(List<DataItem> itemList, DataItem itemToDelete)
	{
		// DataItem does not override equals, so contains and remove match the very object taken
		// from the flattened view.
		if (itemList.contains(itemToDelete)) {
			itemList.remove(itemToDelete);
			return true;
			
		}else{
			// test all expanded children 
			for (DataItem item : itemList) {
				// Only expanded branches are searched, the same branches that appear as rows, so
				// any row the user could select is found.
				if (item.children != null && item.expanded && deleteDataItem(item.children, itemToDelete))
					return true;
			}
		}
		
		return false;
	}

	
	
	
	
	/**.  return an array of ints associated with an events list parameter.
	 */
	private int[] extractIntArray(String str)
	{
		// A single unparsable field empties the whole result; " 0, 2" gives [0, 2], but "0,x"
		// gives an empty array.
		try {
			if (str == null)
				return new int[0];
			
			String[] fields = str.split(",");
			int[] values = new int[fields.length];
			for (int i = 0; i < fields.length; i++)
				values[i] = Integer.parseInt(fields[i].trim());
			
			return values;
			
		}catch (Exception e){
			return new int[0];
		}
	}


	/**.  join the strings with the given separator.
	 */
	private String join(String[] strs, String separator)
	{
		// Puts the separator only between entries, so {"a","b"} with "," gives "a,b" and an empty
		// array gives "".
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < strs.length; i++) {
			String str = strs[i];
			
			if (i > 0)
				sb.append(separator);
			
			sb.append(str);
		}
		
		return sb.toString();
	}
	
	
	
	/**.  simulate a progress monitor task.  The form options ask for the controls to be refreshed 
	 * periodically (refresh:300), and each refresh reports the elapsed progress.
	 */
	private static class ProgressMonitor extends AbstractCommand3
	{
		/**
		 * Taken when the monitor is constructed, which starts the simulated task.
		 */
		private long startTime = System.currentTimeMillis();
		private long taskDuration = 30 * 1000;		// 30 seconds
		
		public ProgressMonitor()
		{
			super("Long running task");
		}
		
		
		@Override
		public ArgumentForm getArgumentForm(ClientContext3 context)
		{
			return new ArgumentForm("Plugin Form Test", "320x120,refresh:300", new ArgumentFormItem[] {
					new ArgumentFormItem("progressBar", ArgumentForm.TYPE_PROGRESS, "0"),
					new ArgumentFormItem("progressMsg", "Something happening", ArgumentForm.TYPE_LABEL),
					new ArgumentFormItem("submitBtns", ArgumentForm.TYPE_SUBMIT, new String[] { "Abort" }),
			});
		}

		
		/**.  simulate progress of our task by measuring the time elapsed since we started 
		 * against a pre-assigned taskDuration.
		 */
		@Override
		public ArgumentFormItemUpdate[] processEvent(ClientContext3 context, String event, Map<String, String> params)
		{
			System.out.println("ProgressMonitor.processEvent()");
			
			// Multiplies before dividing, in long arithmetic, so sub-duration times are not
			// truncated to zero; 15,000 ms elapsed gives 15000 * 100 / 30000 = 50.
			int percent = (int)((System.currentTimeMillis() - startTime) * 100L / taskDuration);
			if (percent >= 100)
				return null;	// complete
			
			// The bar gets the bare number, and the label gets the same number as text with a
			// percent sign.
			ArgumentFormItemUpdate[] updates = { new ArgumentFormItemUpdate("progressBar", Integer.toString(percent)),
												 new ArgumentFormItemUpdate("progressMsg", "Percentage: " + percent + "%") };
			
			return updates;
		}


		/**.  execute our fake command
		 */
		@Override
		public CommandResponse execute(ClientContext3 context, CommandParameters3 params) throws Exception
		{
			CommandResponse response = new CommandResponse();

			// Only the Abort button gives "Aborted"; any other event is reported as completed.
			response.message = params.event.equals("Abort") ? "Aborted" : "Completed";
			response.resultMode = 0;
	
			return response;
		}
	}
}
