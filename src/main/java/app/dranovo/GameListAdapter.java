/*
 * Shows a flat list of section headers and game entries in a RecyclerView, where a header can be
 * collapsed to hide the entries that follow it. The list items holds every entry in order, and
 * rebuildIndex derives two maps from it: one from adapter positions to list indices and one back.
 * rebuildIndex must run after every change to items, so that the row count, view types and binding
 * see only visible rows. A long press selects one entry and reports it through SelectionListener.
 * The selected entry can be removed and then restored once, and the methods that touch this shared
 * state mostly synchronize on the adapter.
 */
package app.dranovo;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * View adapter for collection.
 * 
 */
public class GameListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SectionHeaderHolder.SectionActions, GameItemViewHolder.OnItemActionListener {

	// In order to retrieve items, we have a list and persistent indices for items.
	// Item type 0 marks a section header.
	private List<ListItem> items = new ArrayList<ListItem>();
	/**
	 * Keys are adapter positions from 0 to getItemCount()-1 and values are indices into items;
	 * entries of collapsed sections have no key.
	 */
	private SparseIntArray positionToItem = new SparseIntArray();
	/**
	 * Inverse map that holds only visible entries, so a hidden entry's index is absent.
	 */
	private SparseIntArray itemToPosition = new SparseIntArray();
	/**
	 * Index into items, not an adapter position; -1 means nothing is selected.
	 */
	private int selectedItem = -1;
	/**
	 * These three fields hold the single entry that removeSelectedItem can undo; a second removal
	 * overwrites them.
	 */
	private ListItem removedItem = null;
	private int removedPosition = -1;
	private int removedIndex = -1;	

	public interface SelectionListener
	{
		/**
		 * selected is null when nothing is selected; onItemLongClick derives the two flags from
		 * the entry type.
		 */
		void onSelectionChanged(ListItem selected, boolean isRemoveable, boolean isTurnBased);
		void onItemRequested(ListItem item);
	}
	
	private final SelectionListener listener;	

	GameListAdapter(SelectionListener _listener) {
		listener = _listener;
	}

	/**
	 * idx is an index into items, not an adapter position.
	 */
	private void bindHeader(RecyclerView.ViewHolder holder, int idx) {
		synchronized (this) {
			if (holder instanceof SectionHeaderHolder) {
				SectionHeaderHolder sHolder = (SectionHeaderHolder) holder;
				ListItem item = items.get(idx);
				sHolder.applyTheme();
				sHolder.title.setText(item.getLabel());
				sHolder.icon.setVisibility(item.getIcon()!=null?View.VISIBLE:View.GONE);
				// The icon is passed through the current theme's filter on every bind.
				if (item.getIcon()!=null) sHolder.icon.setImageBitmap(BoardDimmer.applyFilter(item.getIcon(), AppBWGo.instance.theme.getFullFilter()));
				// The arrow shows the state: none for an empty section, the collapse arrow when
				// expanded (default flag set), and the expand arrow when collapsed.
				if (item.getCount() == 0) {
					sHolder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);					
				}
				else if (item.isDefault()) {
					sHolder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, sHolder.collapseIcon, null);					
				}
				else {
					sHolder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, sHolder.expandIcon, null);
				}
			}
			else {
				Log.w("BWGO_ERR", "View holder for idx=" + idx + " is item; expected header");
			}
		}
	}	

	private void bindItem(RecyclerView.ViewHolder holder, int idx) {
		synchronized (this) {
			StringBuilder sb = new StringBuilder(128);
			ListItem item = items.get(idx);
			// Names after the first become the summary and nulls are skipped; e.g. names {"A",
			// null, "B", "C"} give title A and summary "B\nC" once the trailing newline is cut
			// below.
			for (int i = 1; i < item.getNames().length; i++) {
				if (item.getNames()[i] != null) {
					sb.append(item.getNames()[i]).append('\n');
				}
			}
			if (sb.length() > 0) {
				sb.deleteCharAt(sb.length() - 1);
			}


			if (holder instanceof GameItemViewHolder) {
				GameItemViewHolder itemHolder = (GameItemViewHolder) holder;	
				itemHolder.title.setText(item.getNames()[0]);
				// An entry with only one non-null name hides the summary row.
				itemHolder.summary.setVisibility(sb.length() > 0 ? View.VISIBLE : View.GONE);
				if (sb.length() > 0) {
					itemHolder.summary.setText(sb.toString());
				}
				// The check compares list indices, so the highlight stays with the entry while
				// positions shift.
				itemHolder.setSelectedState(idx == selectedItem);
				// Item types 3 and 4 use the small picture
				boolean shouldUseSmall = item.getId() == 3 || item.getId() == 4;
				itemHolder.smallPic.setVisibility(shouldUseSmall?View.VISIBLE:View.GONE);
				itemHolder.largePic.setVisibility(shouldUseSmall?View.GONE:View.VISIBLE);
				if (shouldUseSmall) itemHolder.smallPic.setImageBitmap(item.getIcon()); else itemHolder.largePic.setImageBitmap(item.getIcon());
			}
			else {
				Log.w("BWGO_ERR", "View holder for idx=" + idx + " is header; expected item");
			}
		}
	}
	
	@Override
	public int getItemViewType(int position) {
		synchronized (this) {
			int idx = positionToItem.get(position);
			// View type 2 selects the header layout and 1 the entry layout in onCreateViewHolder.
			return idx >= 0 && items.get(idx).getId() == 0 ? 2 : 1;
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == 2) return new SectionHeaderHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.game_list_header, parent, false), this);
		return new GameItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.game_list_item, parent, false), this);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		synchronized (this) {
			// A position with no row is logged and its holder is left unbound.
			int idx = positionToItem.get(position, -1);
			if (idx < 0) {
				Log.w("BWGO_ERR", "Item with index idx=" + idx + " not found");
				return;				
			}
			if (items.get(idx).getId() == 0) {
				bindHeader(holder, idx);
			}
			else {
				bindItem(holder, idx);
			}
		}
	}	

	@Override
	public int getItemCount() {
		synchronized (this) {
			// Counts only visible rows: every header plus the entries of expanded sections.
			return positionToItem.size();
		}
	}

	@Override
	public void onItemLongClick(int position) {
		synchronized (this) {
			// The old selection is cleared and its row redrawn first. Because selectedItem is then
			// -1, a long press on a selectable entry always selects it.
			if (selectedItem >= 0) {
				int idx = selectedItem;
				selectedItem = -1;
				notifyItemChanged(itemToPosition.get(idx));
			}
			// position must map to a row; a default of -1 would make items.get throw.
			int idx = positionToItem.get(position, -1);
			ListItem item = items.get(idx);
			// Headers and item types 2 and 5 cannot be selected
			if (item.getId() == 0 || item.getId() == 2 || item.getId() == 5) {
				item = null;
				idx = -1;
			}
			// selectedItem is -1 at this point, so the row is redrawn only when a selectable entry
			// was pressed.
			if (idx != selectedItem) {
				selectedItem = idx;
				notifyItemChanged(position);
			}
			// The listener is told on every long press. The second flag is true only for type 1, and the
			// third only for types 3 and 4.
			listener.onSelectionChanged(item, item != null && item.getId() == 1, item != null && (item.getId() == 3 || item.getId() == 4));
		}
	}

	@Override
	public void toggleSection(int position) {
		synchronized (this) {
			// Expand/collapse section: make sure it doesn't trash even current selection			
			int idx = positionToItem.get(position, -1);
			// startIdx up to endIdx (exclusive) spans the section's entries; e.g. a header at
			// index 4, entries 5 to 7 and the next header at 8 give three rows inserted or removed
			// at position+1.
			int startIdx = idx + 1;
			int endIdx = startIdx;
			while (endIdx < items.size() && items.get(endIdx).getId() != 0) endIdx++;
			// Remove (absent) selection
			if (selectedItem >= 0) {
				// A selected entry inside the section needs no redraw, because its row is being
				// removed or was hidden; any other selected row is redrawn without its highlight.
				if (selectedItem < startIdx || selectedItem > endIdx) notifyItemChanged(itemToPosition.get(selectedItem));
				selectedItem = -1;
				listener.onSelectionChanged(null, false, false);
			}
			// An empty section changes nothing further. In both branches the flag is flipped and
			// the index rebuilt before the notify call, so the RecyclerView reads the new row
			// count.
			if (endIdx > startIdx) {
				if (items.get(idx).isDefault()) {
					items.get(idx).setDefault(false);
					rebuildIndex();
					notifyItemRangeRemoved(position + 1, endIdx - startIdx);
				}
				else {
					items.get(idx).setDefault(true);
					rebuildIndex();
					notifyItemRangeInserted(position + 1, endIdx - startIdx);
				}
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Trigger item play
		listener.onItemRequested(items.get(positionToItem.get(position)));
	}

	/**
	 * Recomputes both indexes.
	 */
	private void rebuildIndex() {
		// idx counts visible rows and is the next adapter position to assign.
		int idx = 0;
		positionToItem.clear();
		itemToPosition.clear();
		// Entries before the first header are treated as expanded and are always shown.
		boolean expanded = true;
		ListItem header = null;
		int headerItemCount = 0;
		for (int i = 0; i < items.size(); i++) {
			ListItem item = items.get(i);
			if (item.getId() == 0) {
				// Each header's count is reset here and then raised for each of its entries,
				// hidden or not, which feeds the arrow logic in bindHeader and
				// SectionHeaderHolder.
				item.setCount(0);
				header = item;
				positionToItem.put(idx, i);
				itemToPosition.put(i, idx);
				// A header's default flag is its expanded state.
				expanded = items.get(i).isDefault();
				headerItemCount = 0;	
				idx++;
			}
			else {
				// Guard against items without header (should not really happen but ...)
				if (header != null) header.setCount(++headerItemCount);
				// In case it is expanded, make it visible
				if (expanded) {
					positionToItem.put(idx, i);
					itemToPosition.put(i, idx);
					idx++;
				}
			}
		}		
	}

	int getPositionOf(ListItem item) {
		synchronized (this) {
			// Linear search by equals; -1 when the entry is not in the list.
			int idx = items.indexOf(item);
			return idx >= 0 ? itemToPosition.get(idx) : -1;
		}
	}

	/**
	 * Restores last removed item
	 */
	void restoreRemovedItem() {
		synchronized (this) {
			// Nothing to undo before any removal or after a restore.
			if (removedItem == null || removedPosition < 0) {
				return;
			}

			// Update indices
			items.add(removedIndex, removedItem);
			// The index is rebuilt before the header refresh and the insert notification, so both
			// use the new positions.
			rebuildIndex();

			refreshSectionHeader(removedIndex);
			notifyItemInserted(removedPosition);
			removedItem = null;
			removedIndex = -1;
			removedPosition = -1;
		}
	}
	
	void clear()
	{
		synchronized (this) {
			// No RecyclerView notification is sent here.
			items.clear();
			positionToItem.clear();
			itemToPosition.clear();
			selectedItem = -1;			
		}
	}

	ListItem addSection(String title, int count, boolean showCount, boolean isExpanded) {
		synchronized (this) {
			ListItem res = new ListItem(title, null, count, isExpanded, showCount);
			// Appended at the end, so addItem calls that follow fill this section.
			items.add(res);

			rebuildIndex();
			return res;
		}
	}
	
	ListItem insertFirst(Bitmap icon, String caption, boolean isExpanded) {
		synchronized (this) {
			ListItem res = new ListItem(caption, icon, 0, isExpanded, true);
			// Placed at index 0, ahead of every existing section.
			items.add(0, res);
			rebuildIndex();
			return res;
		}
	}
	
	ListItem insertBefore(ListItem before, Bitmap icon, String caption, boolean isExpanded) {
		synchronized (this) {
			// before must be in the list: otherwise indexOf gives -1 and add(-1, ...) throws
			// IndexOutOfBoundsException.
			int idx = items.indexOf(before);
			ListItem res = new ListItem(caption, icon, 0, isExpanded, true);
			items.add(idx, res);
			rebuildIndex();
			return res;
		}
	}

	void removeItem(ListItem item) {
		synchronized (this) {
			int idx = items.indexOf(item);
			if (idx >= 0) {
				items.remove(idx);
				// Every following entry up to the next header is also removed, so removing a
				// header drops its whole section.
				while (idx < items.size() && items.get(idx).getId() != 0)
				{
					items.remove(idx);
				}
				// Only the indexes are rebuilt; no notification is sent.
				rebuildIndex();
			}
		}
	}
	
	void addItem(int type, Bitmap icon, String tag, String names) {
		synchronized (this) {
			ListItem li = new ListItem(type, icon, tag, names);
			// Appended at the end, and so into the last section.
			items.add(li);

			rebuildIndex();
		}
	}

	void insertAfter(int type, Bitmap icon, String tag, String names, ListItem beforeItem, boolean largePic) {
		synchronized (this) {
			ListItem li = new ListItem(type, icon, tag, names);
			// If beforeItem is absent, indexOf gives -1, so idx becomes 0 and the entry goes
			// first. Otherwise idx skips to the end of beforeItem's section, which for the last
			// section is the end of the list.
			int idx = items.indexOf(beforeItem) + 1;

			if (idx > 0) {
				while (idx < items.size() && items.get(idx).getId() != 0) idx++;
			}
			items.add(idx, li);
			// For entries, the default flag stores largePic.
			li.setDefault(largePic);

			rebuildIndex();
		}
	}

	ListItem findItemByKey(String key) {
		synchronized (this) {
			for (ListItem item: items) {
				// Linear scan: the first entry whose tag equals key wins, or null if none does.
				if (item.getTag() != null && item.getTag().equals(key)) return item;
			}
			return null;			
		}
	}

	private void refreshSectionHeader(int idx)
	{
		// Steps back from idx-1 to the nearest header above. idx is the list index the entry had;
		// after a removal or a restore, that header still sits just above it. rebuildIndex must
		// already have run so that itemToPosition is current.
		while (--idx >= 0 && items.get(idx).getId() != 0) {
			// Nothing actually happens
		}
		// When no header precedes the entry, idx ends at -1 and nothing is redrawn.
		if (idx >= 0) notifyItemChanged(itemToPosition.get(idx));
	}
	
	void removeSelectedItem() {
		synchronized (this) {
			if (selectedItem < 0) {
				return;
			}

			removedItem = items.get(selectedItem);
			// The position is read before rebuildIndex changes the maps, because notifyItemRemoved
			// needs the old one.
			removedPosition = itemToPosition.get(selectedItem);
			removedIndex = selectedItem;
			// Remove & rebuild index
			items.remove(removedItem);
			rebuildIndex();

			// Uses the old index; the header above keeps its index after the removal, so the walk
			// still finds it.
			refreshSectionHeader(selectedItem);
			selectedItem = -1;
			listener.onSelectionChanged(null, false, false);
			notifyItemRemoved(removedPosition);			
		}
	}
	
	void clearSelection() { 
		synchronized (this) {
			if (selectedItem < 0) {
				return;
			}
			items.get(selectedItem).setDefault(false);
			// The position is captured before selectedItem is reset, and the row is redrawn
			// without its highlight.
			int positionToFix = itemToPosition.get(selectedItem);
			selectedItem = -1;
			listener.onSelectionChanged(null, false, false);
			notifyItemChanged(positionToFix);
		}
	}

	ListItem getSelectedItem() {
		return selectedItem < 0 ? null : items.get(selectedItem);
	}

	@Override
	public ListItem getItem(int pos) {
		synchronized (this) {
			// An unknown position, such as RecyclerView.NO_POSITION (-1), maps to -1 and gives
			// null.
			int idx = positionToItem.get(pos, -1);
			return idx >= 0 ? items.get(idx) : null;
		}
	}
}
