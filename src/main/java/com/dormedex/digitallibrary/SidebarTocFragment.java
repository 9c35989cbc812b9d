/*
 * Builds the sidebar table of contents for the current volume as an expandable RecyclerView list
 * and opens pages or verses when rows are tapped. reloadToc picks the volume key and starts a
 * PriorityAsyncTask. Its loadData step reads page and TOC rows from LibraryDataStore and sets the
 * volume-type flags. Its applyLoaded step turns those rows into a tree of TocNode groups, series
 * and entries, adds header rows once, and hands the tree to TocAdapter, which expands highlighted
 * nodes and can scroll back to the current page. BaseTocAdapter keeps header views at the top as
 * PlaceholderNode items, so positions below them line up with the tree. The fragment-level flags
 * are shared by the loader, the adapter and the view holders, so rows bind correctly only after
 * loadData has set them for the current volume.
 */
package com.dormedex.digitallibrary;

import app.data.AppState;
import app.data.ContentHelper;
import app.data.IosLocalizer;
import app.data.LibraryDataStore;
import app.data.PageXmlParser;
import io.reactivex.rxjava3.disposables.Disposable;
import app.events.SkuChangedEvent;
import app.expandable.ExpandableListAdapter;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import app.model2.Phrase;
import app.navigation.BaseFragment;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.schedulers.Schedulers;
import app.ui.PriorityAsyncTask;
import R.AppLog;
import R.AppUtils;
import R.ThreadPoolTask;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrirex.app.managed.CustomManagedFragment;
import com.zenrirex.widget.AutoFitTextView;
import com.zenrirex.widget.AutoShrinkTextView;

import hebrew.calendar.HebrewCalendarDate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SidebarTocFragment extends AppFragment2 {
	/**
	 * Whether unavailable items are listed. toggleLabels flips it, reloadToc sets it to true when
	 * the list is empty, and loadData and addMatchingEntries read it to decide filtering and verse
	 * rows.
	 */
	private boolean showingAll;
	private TextView bottomLabel, topLabel;
	/**
	 * Set while building the tree when verse rows are added under the current page. updateIcon
	 * reads it and, when true, gives the current page row no checkmark.
	 */
	private boolean verseListShown;
	/**
	 * Volume-type flags written by loadData for each reload from the volume type and store
	 * lookups. Tree building and row binding read them afterwards.
	 */
	private boolean is3Part, isEpub, isTanach, isMishnah, isTalmud, isChumash, isHebrewLocale, isHebrewBook, isDramebex, 
				isSpecialCollection, isTranslated, isTehillim, isInterlinear;
	/**
	 * Last page number computed by refreshPageNumber; null when none was found. The page-number
	 * click passes it on to SidebarTocPrintFragment.
	 */
	private Integer printPage;
	private TextView pageNumberText;
	/**
	 * The pending page-number task, kept so that a newer refresh can cancel it before starting
	 * another.
	 */
	private AsyncTask pageNumberTask;
	/**
	 * Language code of the volume. addSeriesGroups uses a localized default group name unless it
	 * is "eng" or "heb".
	 */
	private String language;
	private ClickHandler clickListener;
	private RecyclerView tocList;
	private ProgressBar progressBar;
	private ViewGroup toolbarContainer;
	private Button navButton;
	
	private AutoFitTextView titleText;
	private Button actionButton;
	/**
	 * Sku used by the most recent reload. A different sku makes reloadToc replace the adapter, and
	 * SkuChangedEvent handling compares incoming skus against it.
	 */
	private String lastKey;
	private TocAdapter adapter;
	
	private void findListViews() {
		tocList = (RecyclerView) findViewByIdSafe(R.id.toc_list);
		progressBar = (ProgressBar) findViewByIdSafe(R.id.progress_bar);
	}
	
	private void bindPageNumberView(View pageNumberView) {
		pageNumberText = (TextView) pageNumberView.findViewById(R.id.page_number);
	}

	/**
	 * Looks the labels up inside the inflated toggle row, not in the fragment layout, so it must
	 * run on that row before toggleLabels can update them.
	 */
	private void bindToggleViews(View v) {
		topLabel = (TextView) v.findViewById(R.id.show_unavailable_header);
		bottomLabel = (TextView) v.findViewById(R.id.show_unavailable);
	}

	private void findToolbarViews() {
		toolbarContainer = (ViewGroup) findViewByIdSafe(R.id.toolbar);
		navButton = (Button) findViewByIdSafe(R.id.nav_button);
		titleText = (AutoFitTextView) findViewByIdSafe(R.id.title_text);
		actionButton = (Button) findViewByIdSafe(R.id.action_button);
	}

	/**
	 * One listener, dispatching on view id, shared by the toolbar buttons, the page-number header
	 * and the show-unavailable label.
	 */
	private class ClickHandler implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.page_number:
				Bundle arguments = new Bundle();
				// When no page number is known the argument is left out entirely, so the print
				// fragment receives an empty bundle.
				if (printPage != null)
					arguments.putInt("ARG_KEY_PRINT_PAGE_NUMBER", printPage);
				pushFragmentClass(SidebarTocPrintFragment.class, arguments);
				break;
			case R.id.show_unavailable:
				toggleLabels();
				break;
			case R.id.nav_button:
				navigateBack();
				break;
			}				
		}
		
	}
	
	/**
	 * Adapter for TocNode rows below the header views. Stable IDs let RecyclerView keep row
	 * identity across the full notifyDataSetChanged rebuilds.
	 */
	class TocAdapter extends BaseTocAdapter implements View.OnClickListener {
		
		public TocAdapter() {
			super();
			setHasStableIds(true);
		}
		
		/**
		 * Clears pendingExpand before anything else, so an expand pass running over the parent
		 * will not treat this node as being opened. When the root view is null it returns before
		 * super.collapse, and the node is not collapsed.
		 */
		@Override
		public void collapse(int position) {
			((TocNode)getItem(position)).pendingExpand = false;

			View root = getView();
			if (root == null)
				return;

			// Rows get their background colour from the parity of their position.
			// expandMarkedNodes sets suppressBackground so that its bulk pass leaves backgrounds
			// alone.
			if (!suppressBackground) {
				if ((position % 2) == 0) {
					root.setBackgroundResource(R.color.toc_highlight_even);
				} else {
					root.setBackgroundResource(R.color.toc_highlight_odd);
				}
			}
			
			super.collapse(position);
		}


		@Override
		public void expand(int position) {
			// pendingExpand is set before super.expand so that the child loop below, and any
			// nested collapse calls, skip this node while it is opening.
			TocNode node = (TocNode)getItem(position);
			node.pendingExpand = true;

			View root = getView();
			if (root == null)
				return;

			if (!suppressBackground) {
				if ((position % 2) == 0) {
					root.setBackgroundResource(R.color.toc_highlight_even);
				}
				else {
					root.setBackgroundResource(R.color.toc_highlight_odd);
				}
			}

			super.expand(position);
			// collapse children that have children of their own and are not expanded
			if (node.children.size() > 0) {
				for (int i = 0; i < node.children.size(); ++i) {
					TocNode child = (TocNode)node.children.get(i);
					if (!child.isExpanded() && !child.pendingExpand &&
							child.children != null && child.children.size() > 0) {
						Integer childPosition = indexOfNode(child);
						if (childPosition != null)
							collapse(childPosition);
					}
				}
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Header positions are bound by BaseTocAdapter, which places the stored header view
			// into a ContainerHolder.
			if (getItemViewType(position) == BaseTocAdapter.HEADER) {
				super.onBindViewHolder(holder, position);
				return;
			}
			TocViewHolder tocViewHolder = (TocViewHolder) holder;
			TocNode node = (TocNode)getItem(position);
			tocViewHolder.bind(position, node);
		}
		
		@Override
		public long getItemId(int position) {
			if (getItemViewType(position) == BaseTocAdapter.HEADER)
				return super.getItemId(position);
			TocNode node = (TocNode)getItem(position);
			// The ID is the hash of the id string, so two nodes with equal id strings share an ID.
			// For example, two series with the same title and subtitle both get the id
			// title+subtitle.
			return node.id.hashCode();
	     }
		
		@Override
		public int getItemViewType(int position) {
			if (isHeaderPosition(position))
				return super.getItemViewType(position);
			TocNode node = (TocNode)getItem(position);
			
	        // The node kind doubles as the view type, and kinds 0 to 7 match the cases in
	        // onCreateViewHolder. Header positions return HEADER, which is -1.
	        return node.kind;
	    }

		private boolean suppressBackground;
		
		
		/**
		 * Starts at the first position after the headers and re-reads getItemCount on every pass.
		 * Rows inserted by expand(i) are therefore visited too. For example, a highlighted chapter
		 * series at index 2 expands, its children appear at 3 onward, and each child is then
		 * checked in turn.
		 */
		private void expandMarkedNodes() {
			suppressBackground = true;
			// Each row is collapsed first so that expansion depends only on the highlighted flag
			// of the freshly built tree.
			for (int i = headerCount(); i < getItemCount(); ++i) {
				collapse(i);
				TocNode currentNode = (TocNode)getItem(i);
				if (currentNode.highlighted && currentNode.canExpand())
					expand(i);
			}
			suppressBackground = false;
		}
		

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			if (viewType == HEADER)
				return super.onCreateViewHolder(parent, viewType);
			TocViewHolder vh;
			switch (viewType) {
			// Kinds 0 to 3 and 7 use plain row layouts. Kind 7 shares the verse layout with kind
			// 2.
			case 0: {
				View v = LayoutInflater.from(mainActivity).inflate(R.layout.toc_row_normal, parent, false);
				vh = new TocViewHolder(v);
				break;
			}
			case 1: {
				View v = LayoutInflater.from(mainActivity).inflate(R.layout.toc_row_indented, parent, false);
				vh = new TocViewHolder(v);
				break;
			}
			case 2: {
				View v = LayoutInflater.from(mainActivity).inflate(R.layout.toc_row_verse, parent, false);
				vh = new TocViewHolder(v);
				break;
			}
			case 3: {
				View v = LayoutInflater.from(mainActivity).inflate(R.layout.toc_row_title, parent, false);
				vh = new TocViewHolder(v);
				break;
			}
			// Kinds 4, 5 and 6 are group rows that carry sort controls, so they get holders that
			// bind radio buttons and switches.
			case 4: {
				View v = LayoutInflater.from(mainActivity).inflate(R.layout.toc_tanach_controls, parent, false);
				vh = new TanachHolder(v);
				break;
			}
			case 5: {
				View v = LayoutInflater.from(mainActivity).inflate(R.layout.toc_chumash_controls, parent, false);
				vh = new ChumashHolder(v);
				break;
			}
			case 6: {
				View v = LayoutInflater.from(mainActivity).inflate(R.layout.toc_interlinear_controls, parent, false);
				vh = new InterlinearHolder(v);
				break;
			}
			case 7: {
				View v = LayoutInflater.from(mainActivity).inflate(R.layout.toc_row_verse, parent, false);
				vh = new TocViewHolder(v);
				break;
			}
			default:
				throw new IllegalStateException("unknown viewType");
			}
			// The holder is stored as the row's tag so onClick can reach the bound node. A layout
			// without a row_view gets no click listener.
			if (vh.rowView != null) {
				vh.rowView.setTag(vh);
				vh.rowView.setOnClickListener(this);
			}
			return vh;
		}

		@Override
		public void onClick(View v) {
			// A node with descendants is toggled only when canExpand allows it. A non-interlinear
			// node with exactly one descendant is not expandable, so that single child is opened
			// directly. A node without children is opened itself.
			TocViewHolder vh = (TocViewHolder)v.getTag();
			TocNode node = vh.node;
			
			if (node != null) {
				if (node.countNodes() > 0) {
					if (node.canExpand()) {
						try {
							toggle(vh.getAdapterPosition());
							vh.updateIcon();
						} catch (Exception e) {
							// A failed toggle is reported and swallowed rather than crashing the
							// click.
							AppLog.reportException(e, true);
						}
					}
					else {
						// if there's only one child node, just open that instead
						openNode((TocNode) node.getChildren().get(0));
					}
				} else {
					openNode(node);
				}
			}
		}

		/**
		 * Scans every position, headers included, comparing with nullSafeEquals. TocNode does not
		 * override equals, so a match means the same node object. Returns null when no position
		 * holds it.
		 */
		public Integer indexOfNode(ExpandableListAdapter.Node node) {
			for (int i = 0; i < getItemCount(); ++i) {
				if (AppUtils.nullSafeEquals(getItem(i), node))
					return i;
			}
			return null;
		}

		/**
		 * clearItems puts back one placeholder per header before the nodes are added. After
		 * notifying, expandMarkedNodes reopens the highlighted nodes of the new tree.
		 */
		public void setItems(ArrayList items) {
			clearItems();
			addItems(items);
			notifyDataSetChanged();
			expandMarkedNodes();
		}
	}

	/**
	 * Row holder shared by all TocNode kinds. The bound node is kept so that clicks and updateIcon
	 * can read it.
	 */
	private class TocViewHolder extends RecyclerView.ViewHolder {
		private View rootView;
		private View rowView;
		private AutoShrinkTextView titleView;
		private AutoShrinkTextView subtitleView;
		private ImageView iconView;
		protected TocNode node;

		public TocViewHolder(View itemView) {
			super(itemView);
			rootView = itemView;
			// Views must be found before the subtitle font is applied. The constructor expects
			// every row layout, the control layouts included, to contain a subtitle view.
			findViews();

			subtitleView.setTypeface(mainActivity.loadFont("SHEAHN__.ttf"));
			subtitleView.setIncludeFontPadding(false);
		}

		private void findViews() {
			rowView = findViewById(R.id.row_view);
			titleView = (AutoShrinkTextView) findViewById(R.id.title);
			subtitleView = (AutoShrinkTextView) findViewById(R.id.subtitle);
			iconView = (ImageView) findViewById(R.id.icon);
		}

		private void setHtmlText(TextView view, String text) {
			// The regex matches any text containing a tag such as "<small>" and renders it as
			// HTML. The halacha labels built in addMatchingEntries rely on this for their font
			// markup.
			if (text != null && text.matches(".*\\<[^>]+>.*")) {
				view.setText(AppUtil.fromHtmlText(text, true));
			} else {
				view.setText(text);
			}
		}

		protected View findViewById(int id) {
			return rootView.findViewById(id);
		}

		public void bind(int position, TocNode node) {
			this.node = node;

			if ((position % 2) == 0) {
				rootView.setBackgroundResource(R.color.toc_highlight_odd);
			} else {
				rootView.setBackgroundResource(R.color.toc_highlight_even);
			}

			// differentiate series from items in 3part
			if ((node.kind == 0 && is3Part) || isEpub) {
				titleView.setTypeface(null, Typeface.NORMAL);
				titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
				subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
			} else {
				titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
				subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
			}

			// 16sp is the starting size and 12sp the floor, so refitText can shrink long names
			// down to 12sp.
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
			subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
			titleView.setMinTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
			subtitleView.setMinTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
			titleView.refitText();
			subtitleView.refitText();

			updateIcon();

			String title, subtitle;
			// Titles and subtitles are swapped only for Hebrew-oriented volumes whose node has an
			// empty subtitle. The title text then moves into the subtitle view, which uses the
			// subtitle font.
			if ((!isHebrewLocale && !isHebrewBook && !isSpecialCollection) || !TextUtils.isEmpty(node.subtitle)) {
				title = node.title;
				subtitle = node.subtitle;
			} else {
				title = node.subtitle;
				subtitle = node.title;
			}

			boolean titleEmpty = TextUtils.isEmpty(title);
			boolean subtitleEmpty = TextUtils.isEmpty(subtitle);

			// Read for every bind. Only Dramebex and Tehillim volumes use the value.
			String sort = PreferenceUtils.getPrefString(mainActivity, R.string.pref_key_dramebex_toc_sort);
			boolean hideSubtitle;
			boolean hideTitle;
			// For Dramebex and Tehillim, the TOC sort preference decides which language line to
			// hide. Other volumes hide the title in Hebrew-oriented modes.
			if (AppState.isDramebexOrTehillim(mainActivity)) {
				hideSubtitle = AppUtils.nullSafeEquals(sort, mainActivity.getString(R.string.prefVal_dramebex_toc_sort_orig));
				hideTitle = AppUtils.nullSafeEquals(sort, mainActivity.getString(R.string.prefVal_dramebex_toc_sort_eng));
			} else {
				hideTitle = isHebrewLocale || isHebrewBook || isSpecialCollection;
				hideSubtitle = false;
			}

			// A line is hidden when it is empty, or when its hide flag is set and the other line
			// has text, so a row with any text shows at least one line. Example: a Dramebex row
			// under the English sort has hideTitle true; if its subtitle is empty, the title is
			// still shown.
			if (titleEmpty) {
				titleView.setVisibility(View.GONE);
			} else if (!subtitleEmpty && hideTitle) {
				titleView.setVisibility(View.GONE);
			} else {
				setHtmlText(titleView, title);
				titleView.setVisibility(View.VISIBLE);
			}

			if (subtitleEmpty) {
				subtitleView.setVisibility(View.GONE);
			} else if (!titleEmpty && hideSubtitle) {
				subtitleView.setVisibility(View.GONE);
			} else {
				setHtmlText(subtitleView, subtitle);
				subtitleView.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Expandable nodes show an arrow matching their expanded state. Other rows show a
		 * checkmark when they are the current Chumash verse, or the current page while no verse
		 * list is shown, and otherwise a blank image that keeps the indent.
		 */
		public void updateIcon() {
			if (node == null || iconView == null)
				return;

			if (node.getChildren() != null && node.canExpand()) {
				if (node.isExpanded())
					iconView.setImageResource(R.drawable.ic_expandarrow);
				else
					iconView.setImageResource(R.drawable.ic_expand);
			} else {
				if (isChumash && node.verseId != null && AppUtils.nullSafeEquals(node.verseId, AppState.getChumashVerseId())) {
					iconView.setImageResource(R.drawable.ic_checkmark);
					return;
				}
				if (!verseListShown && AppUtils.nullSafeEquals(node.id, AppState.getCurrentPageId())) {
					iconView.setImageResource(R.drawable.ic_checkmark);
				} else {
					// blank box to enable indent
					iconView.setImageResource(R.drawable.ic_dummy);
				}
			}
		}
		
	}

	/**
	 * Hosts one header view inside a plain RelativeLayout created by BaseTocAdapter.
	 */
	public class ContainerHolder extends RecyclerView.ViewHolder {

		private final RelativeLayout container;

		public ContainerHolder(RelativeLayout container) {
			super(container);
			this.container = container;
		}

		public void setContent(View v) {
			container.removeAllViews();
			// A view can have only one parent in Android, so the header is detached from its
			// previous container before it is added here.
			if (v.getParent() != null && v.getParent() instanceof ViewGroup) {
				((ViewGroup) v.getParent()).removeView(v);
			}
			container.addView(v);
		}

		public void clearContent() {
			container.removeAllViews();
		}
		
	}
	
	/**
	 * Empty node that fills one item slot per header view, so the positions of the node list match
	 * the RecyclerView positions. It has no children and is never expanded.
	 */
	public class PlaceholderNode implements ExpandableListAdapter.Node {

		@Override
		public List getChildren() {
			return null;
		}

		@Override
		public void setIndex(int position) {
		}

		@Override
		public void setExpanded(boolean expanded) {
		}

		@Override
		public boolean isExpanded() {
			return false;
		}
	}
	
	/**
	 * One row of the tree. kind selects the row layout, id drives stable IDs and current-page
	 * matching, highlighted marks nodes that setItems expands, and parentId, verseId and bookId
	 * route openNode.
	 */
	public class TocNode implements ExpandableListAdapter.Node {
		public String title;
		public String subtitle;
		private int depth;
		public int kind;
		public List children;
		private int position;
		private boolean expanded;
		public String id;
		public String bookId;
		private boolean highlighted;
		public String parentId = null;
		public String verseId = null;
		private boolean hasSeries;
		private boolean pendingExpand;
		
		@Override
		public List getChildren() {
			return children;
		}

		@Override
		public void setIndex(int p) {
			position = p;
		}

		@Override
		public void setExpanded(boolean b) {
			expanded = b;
		}

		@Override
		public boolean isExpanded() {
			return expanded;
		}

		public TocNode(int k) {
			kind = k;
		}

		/**
		 * Counts every descendant, not just direct children. Example: a series holding one chapter
		 * that has three verses counts 4 and can expand. The same series with one leaf chapter
		 * counts 1 and can expand only in interlinear volumes.
		 */
		private boolean canExpand() {
			return (!isInterlinear && countNodes() > 1) || 
				(isInterlinear && countNodes() > 0);
		}

		private void setDepth(int d) {
			depth = d;
		}

		/**
		 * The children list is created on the first add. The child's depth is set to one more than
		 * this node's depth at the moment of the call.
		 */
		public void addChild(TocNode child) {
			if (children == null) {
				children = new ArrayList();
			}
			children.add(child);
			child.setDepth(getDepth() + 1);
		}
		
		public int getDepth() {
			return depth;
		}

		/**
		 * Recursive count of all descendants, which is 0 for a null or empty list. Example: two
		 * children, one of them holding three, gives 2 + 3 = 5.
		 */
		public int countNodes() {
			if (children == null || children.size() == 0) 
				return 0;
			int total = children.size();
			for (TocNode child : (List<TocNode>)children) {
				total += child.countNodes(); 
			}
			return total;
		}

		public void setHighlighted(boolean b) {
			highlighted = b;
		}
	}
		
	/**
	 * The row shows a dash placeholder until the background page-number lookup started by
	 * refreshPageNumber posts its result. addHeader must run before headers are counted again in
	 * applyLoaded.
	 */
	private void addPageNumberRow() {
		View pageNumberView = LayoutInflater.from(mainActivity).inflate(R.layout.toc_page_number_row, tocList, false);
		bindPageNumberView(pageNumberView);
		pageNumberText.setText("     -     ");
		pageNumberText.setOnClickListener(clickListener);
		adapter.addHeader(pageNumberView);
		refreshPageNumber();
	}

	private boolean openNode(TocNode node) {
		// The synthetic title-page entry added by addEntries carries this id and opens the title
		// page instead of a regular page.
		if (AppUtils.nullSafeEquals(node.id, "TITLE_PAGE")) {
			mainActivity.openTitlePage(false);
			return true;
		}
		AppState.setQuickScrollType(null);
		
		// Only verse rows built from verseLabels carry a bookId. The translation phrase selections
		// are cleared before the lookup, even if no phrase is found.
		if (node.bookId != null) {
			AppState.setSelectedVilnaPhraseId(node.bookId);
			AppState.setSelectedTranslationPhraseId(null);
			AppState.setCurrentTranslationPhraseId(null);
			BaseFragment frag = mainActivity.findFragment(R.id.main_content);
			if (frag!= null && frag instanceof ReaderFragment) {
				ReaderFragment readerFrag = (ReaderFragment) frag;
				Phrase phrase = readerFrag.findPhrase(node.bookId);
				// If the phrase is found in the visible ReaderFragment, it is shown in place and
				// no page is opened. Otherwise control falls through to the normal page or verse
				// opening.
				if (phrase != null) {
					readerFrag.showPhraseWeb(phrase);
					mainActivity.selectedPhraseId = node.bookId;
					refreshList();
					mainActivity.finishNavigation();
					return true;
				}
			}
		}

		refreshList();

		// Chumash verse rows carry both parentId and verseId and open a verse. Every other row
		// opens its page by id.
		if (node.parentId != null && node.verseId != null) {
			mainActivity.openVerse(node.parentId, false, null, node.verseId, true);
		} else {
			mainActivity.openPage(node.id, false, null);
		}
		mainActivity.finishNavigation();
		return true;
	}

	/**
	 * Group row holder for the Tanach Torah group. Its radios store 0 for chapter order and 1 for
	 * parsha order.
	 */
	class TanachHolder extends TocViewHolder {
		private RadioButton firstRadio;
		private RadioButton secondRadio;

		public TanachHolder(View v) {
			super(v);
			
			findViews();
		}

		/**
		 * Private, so it does not override TocViewHolder.findViews. The super constructor runs
		 * that method, then this constructor finds the radios.
		 */
		private void findViews() {
			firstRadio = (RadioButton) findViewById(R.id.chapter_radio);
			secondRadio = (RadioButton) findViewById(R.id.parsha_radio);
		}
		
		@Override
		public void bind(int position, TocNode node) {
			super.bind(position, node);
			
			int sort = PreferenceManager.getDefaultSharedPreferences(mainActivity)
						.getInt("PREF_KEY_TANACH_TOC_SORT", 0);

			firstRadio.setChecked(sort == 0);
			secondRadio.setChecked(sort == 1);
			CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Only the radio that became checked acts, so the one being unchecked does not
					// write the preference a second time. Either choice rebuilds the list, keeping
					// the scroll position.
					if (isChecked) {
						switch (buttonView.getId()) {
						case R.id.chapter_radio:
							PreferenceManager.getDefaultSharedPreferences(mainActivity).edit()
								.putInt("PREF_KEY_TANACH_TOC_SORT", 0).apply();
							break;
						case R.id.parsha_radio:
							PreferenceManager.getDefaultSharedPreferences(mainActivity).edit()
								.putInt("PREF_KEY_TANACH_TOC_SORT", 1).apply();
							break;
						}
						reloadToc(true);
					}
				}
			}; 
			firstRadio.setOnCheckedChangeListener(listener);
			secondRadio.setOnCheckedChangeListener(listener);
		}
		
	}

	/**
	 * Group row holder for the Chumash group. Sort 0 is chapters, 1 is parshas and 2 is verse
	 * entries; the show-verses switch applies only to chapter order.
	 */
	class ChumashHolder extends TocViewHolder {
		private RadioButton chapterRadio;
		private RadioButton parshaRadio;
		private RadioButton verseRadio;
		private SwitchCompat showVersesSwitch;

		public ChumashHolder(View v) {
			super(v);
			
			findViews();
		}

		private void findViews() {
			chapterRadio = (RadioButton) findViewById(R.id.chapter_radio);
			parshaRadio = (RadioButton) findViewById(R.id.parsha_radio);
			verseRadio = (RadioButton) findViewById(R.id.verse_radio);
			showVersesSwitch = (SwitchCompat) findViewById(R.id.show_verses_switch);
		}
		
		@Override
		public void bind(int position, TocNode node) {
			super.bind(position, node);
			
			int sort = PreferenceManager.getDefaultSharedPreferences(mainActivity)
						.getInt("PREF_KEY_CHUMASH_TOC_SORT", 0);

			chapterRadio.setChecked(sort == 0);
			parshaRadio.setChecked(sort == 1);
			verseRadio.setChecked(sort == 2);
			// The switch is visible only in chapter order, because only that mode adds verse rows
			// under chapters.
			showVersesSwitch.setVisibility(sort == 0 ? View.VISIBLE : View.GONE); 
			
			boolean showVerses = PreferenceManager.getDefaultSharedPreferences(mainActivity)
						.getBoolean("PREF_KEY_CHUMASH_TOC_SHOW_VERSES", false);
			showVersesSwitch.setChecked(showVerses);
			
			CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						switch (buttonView.getId()) {
						case R.id.chapter_radio:
							PreferenceManager.getDefaultSharedPreferences(mainActivity).edit()
								.putInt("PREF_KEY_CHUMASH_TOC_SORT", 0).apply();
							showVersesSwitch.setVisibility(View.VISIBLE);
							break;
						case R.id.parsha_radio:
							PreferenceManager.getDefaultSharedPreferences(mainActivity).edit()
								.putInt("PREF_KEY_CHUMASH_TOC_SORT", 1).apply();
							showVersesSwitch.setVisibility(View.GONE);
							break;
						case R.id.verse_radio:
							PreferenceManager.getDefaultSharedPreferences(mainActivity).edit()
								.putInt("PREF_KEY_CHUMASH_TOC_SORT", 2).apply();
							showVersesSwitch.setVisibility(View.GONE);
							break;
						}
						reloadToc(true);
					}
				}
			}; 
			chapterRadio.setOnCheckedChangeListener(listener);
			parshaRadio.setOnCheckedChangeListener(listener);
			verseRadio.setOnCheckedChangeListener(listener);
			
			// Unlike the radios, the switch saves and reloads on both on and off.
			showVersesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					PreferenceManager.getDefaultSharedPreferences(mainActivity).edit()
						.putBoolean("PREF_KEY_CHUMASH_TOC_SHOW_VERSES", isChecked).apply();
					reloadToc(true);
				}
			});
		}
		
	}
	

	/**
	 * Group row holder for Dramebex interlinear volumes. It reuses the chapter and parsha radio
	 * ids for the text and PDF choice.
	 */
	class InterlinearHolder extends TocViewHolder {
		private RadioButton textRadio;
		private RadioButton pdfRadio;

		public InterlinearHolder(View v) {
			super(v);
			
			findViews();
		}

		private void findViews() {
			textRadio = (RadioButton) findViewById(R.id.chapter_radio);
			pdfRadio = (RadioButton) findViewById(R.id.parsha_radio);
		}
		
		@Override
		public void bind(int position, TocNode node) {
			super.bind(position, node);
			
			int sort = PreferenceManager.getDefaultSharedPreferences(mainActivity)
						.getInt("PREF_KEY_INTERLINEAR_DRAMEBEX_TOC_SORT", 0);

			textRadio.setChecked(sort == 0);
			pdfRadio.setChecked(sort == 1);
			CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						switch (buttonView.getId()) {
						// Text mode stores 0 and switches the open file to xml. PDF mode stores 1
						// and switches it to pdf. The reload then filters entries by that sort
						// value.
						case R.id.chapter_radio:
							PreferenceManager.getDefaultSharedPreferences(mainActivity).edit()
								.putInt("PREF_KEY_INTERLINEAR_DRAMEBEX_TOC_SORT", 0).apply();
							switchFormat("xml");
							break;
						case R.id.parsha_radio:
							PreferenceManager.getDefaultSharedPreferences(mainActivity).edit()
								.putInt("PREF_KEY_INTERLINEAR_DRAMEBEX_TOC_SORT", 1).apply();
							switchFormat("pdf");
							break;
						}
						reloadToc(true);
					}
				}
			}; 
			
			textRadio.setText(IosLocalizer.translateText(mainActivity, "Text"));
			pdfRadio.setText(IosLocalizer.translateText(mainActivity, "PDF"));
			textRadio.setOnCheckedChangeListener(listener);
			pdfRadio.setOnCheckedChangeListener(listener);
		}
		
	}

	/**
	 * Builds the same-named file in the other format, looks up its page and opens it. Example:
	 * "book.xml" with "pdf" becomes "book.pdf". Nothing happens when the current file already has
	 * the requested extension or no page matches.
	 */
	private void switchFormat(String newFormat) {
		BaseFragment readerFragment = mainActivity.findFragment(R.id.main_content);
		if (readerFragment instanceof ReaderFragment) {
			String filename = ((ReaderFragment) readerFragment).currentValues.getAsString("filename");
            if (filename == null || filename.endsWith(newFormat))
                return;
            
			String otherFilename = filename.replace(".xml", "").replace(".pdf", "") + "." + newFormat;

			String newPageId = LibraryDataStore.findPageIdPreferringAll(mainActivity, otherFilename);
			if (newPageId != null) {
				mainActivity.openPage(newPageId, false, null);
				mainActivity.finishNavigation();				
			}
		}
		
	}

	private void setupList() {
		// The fixed-size hint lets RecyclerView skip relayout of the list itself when only its
		// content changes.
		tocList.setHasFixedSize(true);
		tocList.setLayoutManager(new LinearLayoutManager(mainActivity));
		adapter = new TocAdapter();
		tocList.setAdapter(adapter);				
	}

	private void toggleLabels() {
		// Flips the mode, updates both labels to describe the new mode, and rebuilds the list
		// without restoring the scroll position.
		showingAll = !showingAll;
		if (showingAll) {
			bottomLabel.setText(R.string.hide_unavailable);
			topLabel.setText(R.string.available_items);
		}
		else {
			bottomLabel.setText(R.string.show_unavailable);
			topLabel.setText(R.string.table_of_contents);
		}
		reloadToc(false);
	}
   
	@Override
	public String getScreenTitle() {
		return "SidebarTOCFragment";
	}

	/**
	 * Rebinding the rows updates the arrows and checkmarks. The page number is refreshed only for
	 * Dramebex or Chumash volumes, the only ones given a page-number header.
	 */
	public void refreshList() {
		if (adapter != null) {
			if (AppState.isDramebexVolume(mainActivity) || isChumash)
				refreshPageNumber();
			adapter.notifyDataSetChanged();
		}
	}
	
	public void reloadToc(final boolean restoreScroll) {
        if (tocList == null || getView() == null)
            return;

		final String sku;
		// For the "CDTE" sku, the TOC follows the sku stored with the current page, when there is
		// one.
		if (AppUtils.nullSafeEquals(AppState.getCurrentSku(), "CDTE") && mainActivity.getCurrentPageValues() != null) {
			sku = mainActivity.getCurrentPageValues().getAsString("sku");
		}
		else
			sku = AppState.getCurrentSku();

		// A new adapter has no headers, so applyLoaded adds them again. lastKey is null at first,
		// so the first reload also replaces the adapter made in setupList.
		if (adapter != null && !AppUtils.nullSafeEquals(lastKey, sku)) {
			// adapter needs to be re-initialized when volume changes
			adapter = new TocAdapter();
			tocList.setAdapter(adapter);				
		}

		// An empty list shows the spinner and resets showingAll to true, which matches the labels
		// that applyLoaded sets on a fresh toggle row.
		if (tocList.getAdapter() == null || tocList.getAdapter().getItemCount() == 0) {
			// my first time in, show a progress spinner
			progressBar.setVisibility(View.VISIBLE);
			showingAll = true;
		} else {
			progressBar.setVisibility(View.GONE);
		}
		
		// lastKey is updated before the load finishes, so a SkuChangedEvent arriving meanwhile
		// compares against the new sku.
		lastKey = sku;
		new PriorityAsyncTask() {
			
			ArrayList pageList;
			ContentValues[] tocEntries;
			ArrayList volumeSkus;
			ContentValues volumeValues;

			// The series and entry nodes of the current page, recorded while building the tree and
			// used as scroll targets.
			ExpandableListAdapter.Node parentMatch, childMatch;
			public boolean titleAdded = false;

			// The title-page entry is added once per reload, guarded by titleAdded, and goes
			// inside parentNode when one is given. Each raw TOC entry then becomes a kind 0
			// series, which is kept only if addMatchingEntries found pages for it. addSeriesGroups
			// calls this once per group, so every group scans all entries.
			private void addEntries(ArrayList items, TocNode parentNode, String seriesValue) {
				if (!titleAdded) {
					titleAdded = true;
					TocNode titlePageEntry = new TocNode(0);
					// The Talmud volumes get a different title string, Hebrew books get no English
					// title, and Hebrew locales get a fixed Hebrew subtitle. When both are null,
					// for a Hebrew book outside a Hebrew locale, no title-page entry is added.
					if (!isHebrewBook)
						titlePageEntry.title = getString(isTalmud ? R.string.title_page_log_title : R.string.title_page);
					if (isHebrewLocale)
						titlePageEntry.subtitle = "\u05e2\u05de\u05d5\u05d3 \u05d4\u05e9\u05e2\u05e8";
					titlePageEntry.id = "TITLE_PAGE";
					
					if (titlePageEntry.title != null || titlePageEntry.subtitle != null) {
						if (parentNode != null)
							parentNode.addChild(titlePageEntry);
						else
							items.add(titlePageEntry);
					}
				}
				for (ContentValues tocEntry : tocEntries) {
					TocNode series = new TocNode(0);
					series.title = tocEntry.getAsString("toc_name1");
					series.subtitle = tocEntry.getAsString("toc_name1_orig");
					series.hasSeries = tocEntry.getAsBoolean("has_series");
					series.id = series.title + series.subtitle;
					String toc_name1 = tocEntry.getAsString("toc_name1");

					// The highlight rule decides which series setItems opens. Hebrew volumes match
					// a fixed Hebrew word, Mishnah series start closed and open only when they
					// hold the current page, and other volumes open names containing "chapter" in
					// any case.
					if (isHebrewLocale || isHebrewBook) {
						if (toc_name1.contains("\u05e4\u05e8\u05e7"))
							series.setHighlighted(true);
					}
					else if (isMishnah) {
						series.setHighlighted(false);
					}
					else if (toc_name1.toUpperCase(Locale.US).contains("CHAPTER")) {
						series.setHighlighted(true);
					}
					addMatchingEntries(series, toc_name1, seriesValue, parentNode);
					if (series.children != null && series.children.size() > 0) {
						if (parentNode != null)
							parentNode.addChild(series);
						else
							items.add(series);
					}
				}
			}

			// Scans all pages for those in the given series whose toc_name1 equals the key.
			// prevParsha and prevHalachaNumber carry state from page to page, so the results
			// depend on the order of pageList.
			private void addMatchingEntries(TocNode series,
					String toc1Key, String seriesValue, TocNode parentNode) {
				Context applicationContext = getContext();
				String prevParsha = null;
				int prevHalachaNumber = -1;
				
				for (ContentValues page : (ArrayList<ContentValues>)pageList) {
					// A null seriesValue, used for the flat Dramebex list, disables series
					// filtering. Pages with no series fall back to the default group name.
					if (seriesValue != null) {
						String pageSeries = page.getAsString("series");
						if (TextUtils.isEmpty(pageSeries)) {
							pageSeries = !isHebrewLocale && !isHebrewBook && !isSpecialCollection 
								? "Table of Contents" 
								: "\u05ea\u05d5\u05db\u05df \u05d4\u05e2\u05e0\u05d9\u05e0\u05d9\u05dd";
						}
						if (!AppUtils.nullSafeEquals(pageSeries, seriesValue)) 
							continue;
					}
					
					String toc1Value = page.getAsString("toc_name1");
					// add all chunks matching header
					if (toc1Value.equals(toc1Key)) {
						String toc2Value = page.getAsString("toc_name2");
						
						if (isTanach && 
								(IosLocalizer.equalsTranslated(mainActivity, seriesValue, "TORAH")
								|| IosLocalizer.equalsTranslated(mainActivity, seriesValue, "CHUMASH")
								|| IosLocalizer.equalsTranslated(mainActivity, seriesValue, "HOUMACH"))) {
							int sortType = PreferenceManager.getDefaultSharedPreferences(mainActivity)
									.getInt("PREF_KEY_TANACH_TOC_SORT", 0);
							// in parsha mode, show only non-chapters (parshas), in chapter mode, only chapters
							boolean pageIsChapter = IosLocalizer.containsTranslated(mainActivity, toc2Value, "Chapter");
							// The check skips a page when the mode and the page type disagree.
							// Example: sort 1 with a toc_name2 of "Chapter 3" gives false != true,
							// so that page is skipped in parsha order.
							if ((sortType == 0) != pageIsChapter) {
								continue;
							}
						}
						// toc1 = tractate name
						// toc2 = chapter name
						page.getAsString("toc_name1_orig");
						String toc2ValueOrig = page.getAsString("toc_name2_orig");
						String id = page.getAsString("id");
						String filename = page.getAsString("filename");
						if (isInterlinear) {
							// The file-type filter applies only inside nested groups and only to
							// series marked has_series.
							if (parentNode != null) {
								int sortType = PreferenceManager.getDefaultSharedPreferences(mainActivity)
										.getInt("PREF_KEY_INTERLINEAR_DRAMEBEX_TOC_SORT", 0);
								if (sortType == 0) {
									// in text mode only list xml files 
									if (filename != null && filename.toLowerCase().contains(".pdf")  && series != null && series.hasSeries)
										continue;
								}
								else {
									// in pdf mode only list pdf files 
									if (filename != null && !filename.toLowerCase().contains(".pdf")  && series != null && series.hasSeries)
										continue;
									
									// A trailing "*" is stripped from names in PDF mode, so
									// "Name*" is listed as "Name".
									if (toc2Value != null && toc2Value.endsWith("*")) {
										toc2Value = toc2Value.substring(0, toc2Value.length()-1);
									}
									if (toc2ValueOrig != null && toc2ValueOrig.endsWith("*")) {
										toc2ValueOrig = toc2ValueOrig.substring(0, toc2ValueOrig.length()-1);
									}
								}
							}
						}

						if (isChumash && 
								(IosLocalizer.equalsTranslated(mainActivity, seriesValue, "TORAH")
								|| IosLocalizer.equalsTranslated(mainActivity, seriesValue, "CHUMASH")
								|| IosLocalizer.equalsTranslated(mainActivity, seriesValue, "HOUMACH"))) {
							int sortType = PreferenceManager.getDefaultSharedPreferences(mainActivity)
									.getInt("PREF_KEY_CHUMASH_TOC_SORT", 0);
							// Sorts 0 and 1 keep only chapter pages and sort 2 keeps only the
							// others. In parsha order a chapter page is relabelled with its parsha
							// and given a "parsha_" id, and consecutive pages of the same parsha
							// are skipped. Example: chapters 1 and 2 in parsha A and chapter 3 in
							// B give two rows, A and B.
							boolean pageIsChapter = AppUtils.nullSafeEquals(page.getAsString("chapter_parsha"), "chapter");
							if ((sortType == 0 || sortType == 1) && !pageIsChapter) {
								continue;
							}
							if (sortType == 1 && pageIsChapter) {
								
								toc2Value = page.getAsString("parsha");
								toc2ValueOrig = page.getAsString("orig_parsha");
								id = "parsha_" + id;
								
								if (AppUtils.nullSafeEquals(toc2Value, prevParsha))
									continue;
								prevParsha = toc2Value;
							}
							if (sortType == 2 && pageIsChapter) {
								continue;
							}
						}
						
						if (toc2Value == null || toc2Value.length() == 0)
							toc2Value = toc1Value; // replace blank chapters with tractate name.. so at least the user can navigate
						if (toc2ValueOrig == null)
							toc2ValueOrig = "";
						// Non-Hebrew volumes without an original-language name get one derived by
						// ContentHelper. Results of "(null)." or "(null):" are discarded.
						if (!AppState.isHebrewVolume(mainActivity) && !AppState.isVcVolume(AppState.getCurrentSku()) && toc2ValueOrig.length() == 0 && 
								!("CDTE".equals(AppState.getCurrentSku()))) {
							toc2ValueOrig = ContentHelper.replaceContentTypesWithHebrew2(toc2Value);
							if ("(null).".equals(toc2ValueOrig) || "(null):".equals(toc2ValueOrig))
								toc2ValueOrig = "";
						}
						// Yerushalmi halacha indent
						if (toc2Value.length() > 2 && toc2Value.startsWith("pg")) {
							toc2Value = toc2Value.substring(2);
							int yerIndent = Integer.parseInt(PreferenceUtils.getPrefString(mainActivity, R.string.pref_key_yeri_halacha_indent));
							if (LibraryDataStore.isYerushalmiVolume(mainActivity, AppState.getCurrentSku()) && yerIndent > 0
									&& !TextUtils.isEmpty(page.getAsString("orig_parsha"))) {
								String parsha = page.getAsString("parsha");
								String origParsha = page.getAsString("orig_parsha");
								String[] parshaValueRangeSplit = parsha.split("-");
								boolean isHalachaHeader = true;
								int halachaNumber;
								// For a hyphenated range the last number is used, so "3-5" gives
								// 5.
								if (parshaValueRangeSplit.length > 1) {
									// take the last item in hyphen-separated range
									halachaNumber = Integer.parseInt(parshaValueRangeSplit[parshaValueRangeSplit.length - 1]);
								}
								else 
									halachaNumber = Integer.parseInt(parsha);
								boolean consecutiveHalacha = false;
								// With indent 1 every page gets a label showing the full parsha
								// text. Otherwise a label is added only when the number is
								// positive and differs from the previous one, and it shows just
								// the number when it is exactly one more. Example: previous 4 and
								// parsha "5" gives "Halacha 5"; previous 4 and "7-8" gives
								// "Halacha 7-8".
								if (yerIndent != 1) {
									isHalachaHeader = halachaNumber > 0 && prevHalachaNumber != halachaNumber;
									consecutiveHalacha = halachaNumber - prevHalachaNumber == 1;
								}

								if (isHalachaHeader) {
									if (!isHebrewLocale) {
										if (consecutiveHalacha)
											toc2Value += String.format("&nbsp;&nbsp;  %s%s %d%s", 
												"<font color=\"#666666\"><small>", "Halacha", halachaNumber, "</small></font>"); 
										else
											toc2Value += String.format("&nbsp;&nbsp;  %s%s %s%s", 
												"<font color=\"#666666\"><small>", "Halacha", parsha, "</small></font>");
									}

									if (consecutiveHalacha) {
										String[] origParshaValueRangeSplit = origParsha.split("-");
										toc2ValueOrig += String.format("&nbsp;&nbsp;  %s%s %s%s", 
												"<font color=\"#666666\"><small>", "\u05d4\u05dc\u05db\u05d4", origParshaValueRangeSplit.length > 1 ?
														origParshaValueRangeSplit[origParshaValueRangeSplit.length - 1] : "", "</small></font>");
									}
									else {
										toc2ValueOrig += String.format("&nbsp;&nbsp;  %s%s %s%s", 
												"<font color=\"#666666\"><small>", "\u05d4\u05dc\u05db\u05d4", origParsha, 
											"</small></font>");
									}
								}
								prevHalachaNumber = halachaNumber;
							}
							// Hebrew volumes blank the English title, so only the
							// original-language line shows.
							if (AppState.isHebrewVolume(mainActivity)) {
								toc2Value = "";
							}
						}
						
						TocNode toc = new TocNode(1);
						toc.title = toc2Value;
						toc.subtitle = toc2ValueOrig;
						toc.id = id;
						series.addChild(toc);
						
						if (isMishnah && AppUtils.nullSafeEquals(page.getAsString("id"), AppState.getCurrentPageId())) {
							series.setHighlighted(true);
						}

						boolean hebrewFirst = PreferenceUtils.getPrefBoolean(mainActivity, R.string.pref_key_hebrew_first);
						verseListShown = false;
						// The current page's series and entry become the scroll targets. When
						// listing all items in Hebrew-first mode on the page that holds
						// verseLabels, each label becomes a kind 2 child whose bookId lets
						// openNode show that phrase.
						if (AppUtils.nullSafeEquals(id, AppState.getCurrentPageId())) {
							series.setHighlighted(true);
							parentMatch = series;
							childMatch = toc;
							if (showingAll && AppUtils.nullSafeEquals(id, mainActivity.versePageId) && hebrewFirst) {
								ArrayList verses = mainActivity.verseLabels;
								if (verses != null && verses.size() > 0) {
									verseListShown = true;
									toc.setHighlighted(true);
									for (ContentHelper.LabelInfo verseInfo : (ArrayList<ContentHelper.LabelInfo>) mainActivity.verseLabels) {
										TocNode verseToc = new TocNode(2);
										verseToc.title = verseInfo.number;
										verseToc.subtitle = verseInfo.title;
										verseToc.bookId = verseInfo.display;
										verseToc.id = verseToc.title + verseToc.subtitle + verseToc.bookId;
										toc.addChild(verseToc);
									}
								}
							}
						}

						if (isChumash && 
								(IosLocalizer.equalsTranslated(mainActivity, seriesValue, "TORAH")
								|| IosLocalizer.equalsTranslated(mainActivity, seriesValue, "CHUMASH")
								|| IosLocalizer.equalsTranslated(mainActivity, seriesValue, "HOUMACH"))) {
							int sortType = PreferenceManager.getDefaultSharedPreferences(mainActivity)
									.getInt("PREF_KEY_CHUMASH_TOC_SORT", 0);

							// Here prevParsha holds this page's parsha, so addParshaEntries
							// gathers the chapters that belong to it.
							if (sortType == 1) {
								addParshaEntries(series, toc, toc1Key, seriesValue, prevParsha);
							}
							
							boolean showVerses = PreferenceManager.getDefaultSharedPreferences(mainActivity)
									.getBoolean("PREF_KEY_CHUMASH_TOC_SHOW_VERSES", false);
							if (sortType == 0 && showVerses) {
								Integer totalVerses = page.getAsInteger("total_verses");
								if (totalVerses != null && totalVerses > 0) {
								
									// Verse ids follow "{base}-s-{n}" with every "chu-" changed to
									// "tan-". Example: base "chu-x-1" and verse 3 give the verseId
									// "tan-x-1-s-3" and the id "verse_tan-x-1-s-3".
									String baseFilename = ContentHelper.mapLanguageSuffix(applicationContext, filename.replace(".xml", ""), false, true);
									for (int v = 1; v <= totalVerses; ++v) {
										// {filename}-s-{verse#}
										String currentVerseId = String.format("%s-s-%s",
													baseFilename, Integer.toString(v)).replace("chu-", "tan-");
										TocNode verseToc = new TocNode(7);
										verseToc.title = String.format("Verse #%s", v);
										verseToc.subtitle = String.format("\u05e4\u05e1\u05d5\u05e7 %s", HebrewCalendarDate.formatHebrewYearPlain(v));
										verseToc.id = "verse_" + currentVerseId;
										verseToc.parentId = toc.id;
										verseToc.verseId = currentVerseId;
										toc.addChild(verseToc);
									}
									if (AppUtils.nullSafeEquals(page.getAsString("id"), AppState.getCurrentPageId())) {
										series.setHighlighted(true);
										toc.setHighlighted(true);
									}
								}
								
							}
						}
					}
				}
			}

			// Rescans every page for chapter pages of the same series and toc_name1 whose parsha
			// equals findParsha, adding each as a kind 7 child of the parsha row. It acts only in
			// parsha order and highlights the path to the current page.
			private void addParshaEntries(TocNode series, TocNode toc, String toc1Key, String seriesValue, 
					String findParsha) {
				
				for (ContentValues page : (ArrayList<ContentValues>)pageList) {
					if (seriesValue != null) {
						String pageSeries = page.getAsString("series");
						if (TextUtils.isEmpty(pageSeries)) {
							pageSeries = !isHebrewLocale && !isHebrewBook && !isSpecialCollection 
								? "Table of Contents" 
								: "\u05ea\u05d5\u05db\u05df \u05d4\u05e2\u05e0\u05d9\u05e0\u05d9\u05dd";
						}
						if (!AppUtils.nullSafeEquals(pageSeries, seriesValue)) 
							continue;
					}
					
					String toc1Value = page.getAsString("toc_name1");
					// add all chunks matching header
					if (toc1Value.equals(toc1Key)) {
						String toc2Value = page.getAsString("toc_name2");
						
						int sortType = PreferenceManager.getDefaultSharedPreferences(mainActivity)
								.getInt("PREF_KEY_CHUMASH_TOC_SORT", 0);
						boolean pageIsChapter = AppUtils.nullSafeEquals(page.getAsString("chapter_parsha"), "chapter");
						if (sortType == 1 && pageIsChapter) {
							
							if (!AppUtils.nullSafeEquals(page.getAsString("parsha"), findParsha)) {
								continue;
							}
							
							// toc1 = tractate name
							// toc2 = chapter name
							page.getAsString("toc_name1_orig");
							String toc2ValueOrig = page.getAsString("toc_name2_orig");
							String id = page.getAsString("id");

							if (toc2Value == null || toc2Value.length() == 0)
								toc2Value = toc1Value; // replace blank chapters with tractate name.. so at least the user can navigate
							
							TocNode entryToc = new TocNode(7);
							entryToc.title = toc2Value;
							entryToc.subtitle = toc2ValueOrig;
							entryToc.id = id;
							toc.addChild(entryToc);
							
							if (AppUtils.nullSafeEquals(page.getAsString("id"), AppState.getCurrentPageId())) {
								series.setHighlighted(true);
								toc.setHighlighted(true);
							}

						}
					}
				}
			}

			// The first pass writes a series into pages that have none, copying the previous
			// page's series or a default name, and so modifies the rows in pageList. Example:
			// series "A", "", "B", "" become A, A, B, B, and a leading empty series gets the
			// default name.
			private void addSeriesGroups(ArrayList items) {
				String lastSeries = !isHebrewLocale && !isHebrewBook && !isSpecialCollection 
					? "Table of Contents"
					: "\u05ea\u05d5\u05db\u05df \u05d4\u05e2\u05e0\u05d9\u05e0\u05d9\u05dd";
				// Volumes in a language other than English or Hebrew use the localized
				// table-of-contents string as their default group name.
				if (!AppUtils.nullSafeEquals(language, "eng") && !AppUtils.nullSafeEquals(language, "heb")) {
					lastSeries = AppUtil.getLocalizedString(mainActivity, R.string.table_of_contents, AppUtil.normalizeLanguageCode(language));
				}
				String lastOrigSeries = null;
				for (ContentValues page : (ArrayList<ContentValues>)pageList) {
					String pageSeries = page.getAsString("series");
					String pageOrigSeries = page.getAsString("orig_series");
					if (TextUtils.isEmpty(pageSeries)) {

						// change series name in empty series pages
						// by using the previous series, or the default title
						page.put("series", lastSeries);
						page.put("orig_series", lastOrigSeries);
					} else {
						lastSeries = pageSeries;
						lastOrigSeries = pageOrigSeries;
					}
				}

				// add entry for series header
				
				HashSet pageSeriesSet = new HashSet();
				for (ContentValues page : (ArrayList<ContentValues>)pageList) {
					String pageSeries = page.getAsString("series");
					String pageOrigSeries = page.getAsString("orig_series");
					if (pageSeriesSet.contains(pageSeries))
						continue;
					pageSeriesSet.add(pageSeries);
					
					// Kind 3 is a plain group. Later checks override earlier ones, so a Dramebex
					// interlinear volume always gets kind 6 and its text or PDF controls.
					int kind = 3;
					if (isTanach && 
							(IosLocalizer.equalsTranslated(mainActivity, pageSeries, "TORAH") 
							|| IosLocalizer.equalsTranslated(mainActivity, pageSeries, "HOUMACH")))
						kind = 4;

					if (isChumash && (IosLocalizer.equalsTranslated(mainActivity, pageSeries, "CHUMASH")
							|| IosLocalizer.equalsTranslated(mainActivity, pageSeries, "HOUMACH"))) {
						kind = 5;
					}
					if (isDramebex && isInterlinear) {
						kind = 6;
					}
					
					TocNode series = new TocNode(kind);
					
					// Groups are highlighted so that setItems opens them.
					series.setHighlighted(true);
					series.title = pageSeries;
					series.subtitle = pageOrigSeries;
					series.id = series.title + series.subtitle;

					// The Dramebex "Table of Contents" group is flattened into the top level instead
					// of being nested.
					if (isDramebex && pageSeries.equals("Table of Contents")) {
						// Passing the list with no parent adds the entries at the top level. The
						// group node then stays empty and is not added below.
						addEntries(items, null, pageSeries);
					}
					else
						addEntries(null, series, pageSeries);

					if (series.children != null && series.children.size() > 0)
						items.add(series);
				}
			}

			@Override
			protected Object doInBackground(Object... params) {
				// Only loads data and sets fields. applyLoaded does all node building and view
				// work with the result.
				return loadData((Void[]) params);
			}
			
			@Override
			protected void onResult(Object result) {
				applyLoaded((Boolean)result);
			}

			// Loads pages, raw TOC entries, installed skus and the volume row, then sets every
			// volume flag. Any exception is logged and false is returned, so applyLoaded stops
			// after hiding the spinner.
			protected Boolean loadData(Void... params) {
				try {
					pageList = LibraryDataStore.getTocEntries(mainActivity, sku);
					tocEntries = LibraryDataStore.getTocEntriesRaw(mainActivity, sku);
					volumeSkus = LibraryDataStore.getVolumeSkus(mainActivity);
					volumeValues = LibraryDataStore.getVolumeById(mainActivity, sku);
					
					String bookType = LibraryDataStore.getVolumeType(mainActivity, sku);
	
					isDramebex = AppUtils.nullSafeEquals(bookType, "dramebex");
					isTehillim = AppUtils.nullSafeEquals(bookType, "tehillim");
					is3Part = AppUtils.nullSafeEquals(bookType, "3part");
					isEpub = AppUtils.nullSafeEquals(bookType, "epub");
					isTanach = AppUtils.nullSafeEquals(bookType, "tanach");
					isMishnah = AppUtils.nullSafeEquals(bookType, "mishnah");
					isTalmud = AppUtils.nullSafeEquals(bookType, "talmud");
					isChumash = AppUtils.nullSafeEquals(bookType, "chumash");
					isHebrewLocale = LibraryDataStore.isHebrewVolume(mainActivity, sku);
					language = LibraryDataStore.getVolumeLanguage(mainActivity, sku);
					isHebrewBook = AppState.isVilnaVolume(sku);
					isSpecialCollection = AppState.isVmVolume(sku);
					isTranslated = AppState.isHmVolume(sku);
					isInterlinear = LibraryDataStore.isInterlinearVolume(mainActivity, sku);

					// Drops pages whose non-empty dependency sku is not among the installed
					// volumes.
					if (isDramebex || isTehillim) {
						// show dependency-less books or dependencies that volume depends on
						ArrayList availablePages = new ArrayList();
						for (ContentValues page : (ArrayList<ContentValues>)pageList) {
							String dependency = page.getAsString("dependency");
							if (!TextUtils.isEmpty(dependency) && !volumeSkus.contains(dependency))
								continue;
							availablePages.add(page);
						}
						pageList = availablePages;						
					}
					// Tehillim always filters, and Dramebex filters only when listing all items
					// with the filter preference on. Pages are kept when their fragment is empty
					// or in the current rule set.
					if (isTehillim || (isDramebex && showingAll && PreferenceUtils.getPrefBoolean(mainActivity, R.string.pref_key_filter_dramebex))) {
						ArrayList availablePages = new ArrayList();
						Set psalmRules = ContentHelper.getCurrentRules(mainActivity, false);
						for (ContentValues page : (ArrayList<ContentValues>)pageList) {
							String fragment = page.getAsString("fragment");
							if (!TextUtils.isEmpty(fragment) && !psalmRules.contains(fragment))
								continue;
							availablePages.add(page);
						}
						pageList = availablePages;
					}

				} catch (Exception e) {
					AppLog.logException(e);
					return false;
				}
				
				return true;
			}
			
			protected void applyLoaded(Boolean result) {
				if (progressBar != null)
					progressBar.setVisibility(View.GONE);
				
				// The view may be gone by the time the load finishes, and missing load results
				// leave the old list unchanged.
				if (tocList == null || getView() == null || mainActivity == null)
					return;
				
				if (!result || pageList == null || volumeSkus == null || tocEntries == null || volumeValues == null)
					return;
				
				TextView titleText = (TextView) findViewByIdSafe(R.id.title_text);
				String toc1Key = volumeValues.getAsString("tractate_name");  
				String toc2Key = volumeValues.getAsString("tractate_volume");
				// Hebrew-oriented volumes map the keys through ContentHelper and use a different
				// title font.
				if (isHebrewLocale || isHebrewBook || isSpecialCollection) {
					toc1Key = ContentHelper.stringByReplacingContentTypesWithHebrew(toc1Key);
					toc2Key = ContentHelper.stringByReplacingContentTypesWithHebrew(toc2Key);
					titleText.setTypeface(mainActivity.loadFont("SHEAHB__.ttf"));
				}
				else
					titleText.setTypeface(mainActivity.loadFont("FrizQuadrataStd-Bold.otf"));
				// Tanach and Dramebex volumes show only the translated tractate name. Other volumes
				// show the name and volume joined by a space.
				String title = toc1Key + " " + toc2Key;
				titleText.setText(AppState.isTanachVolume(mainActivity) || AppState.isDramebexVolume(mainActivity)
					? IosLocalizer.translateText(mainActivity, toc1Key)
					: title);
                ArrayList tocNodes = new ArrayList();
				childMatch = null;
				parentMatch = null;
				// Non-interlinear Dramebex volumes get a flat list of series with no group rows.
				// Every other volume is grouped by series.
				if (isDramebex && !isInterlinear) 
					addEntries(tocNodes, null, null);
				else
					addSeriesGroups(tocNodes);

				// Headers are added only to an adapter that has none: on the first load, or after
				// the adapter was replaced. The page-number row goes first, so it sits at position
				// 0 and the toggle row at 1.
				if (adapter.headerCount() == 0) {
					if (AppState.isDramebexVolume(mainActivity) || isChumash)
						addPageNumberRow();

					if (AppState.isDramebexVolume(mainActivity)) {
						View bottomView = LayoutInflater.from(mainActivity).inflate(R.layout.toc_toggle_row, tocList, false);
						bindToggleViews(bottomView);
						bottomLabel.setOnClickListener(clickListener);
						topLabel.setText(R.string.available_items);
						bottomLabel.setText(R.string.hide_unavailable);
						adapter.addHeader(bottomView);
					}
				}

				adapter.setItems(tocNodes);

				// The entry for the current page is preferred, then the first fully visible row
				// (position 0 excluded), then the current page's series. No scroll happens when
				// none of them is at any position.
				if (restoreScroll) {
					// find node match in child list
					if (childMatch == null) {
						int top = ((LinearLayoutManager)tocList.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
						if (top > 0 && top < adapter.getItemCount())
							childMatch = adapter.getItem(top);
					}
					Integer scrollPosition = null;
					if (childMatch != null)
						scrollPosition = adapter.indexOfNode(childMatch);
					
					// find node match in parent list
					if (scrollPosition == null && parentMatch != null)
						scrollPosition = adapter.indexOfNode(parentMatch);

					if (scrollPosition != null) {
						tocList.scrollToPosition(scrollPosition);
					}
				}
			
		    }
		}.executeUrgent(new Void[]{null}); 
	}

	/**
	 * Cancels any earlier lookup and finds the page number in the background. The result is posted
	 * to the page-number header and to printPage.
	 */
	private void refreshPageNumber() {
		if (pageNumberTask != null)
			pageNumberTask.cancel(true);

		pageNumberTask = new ThreadPoolTask() {
			protected Integer computePageNumber(Void... args) {
				Integer page = null;
				BaseFragment readerFragment = mainActivity.findFragment(R.id.main_content);
				if (readerFragment != null && readerFragment instanceof ReaderFragment) {
					ReaderFragment rfragment = (ReaderFragment) readerFragment; 
					// Layout 1, or any Chumash volume, uses the translation book path. Other
					// volumes use the original-text book file.
					boolean translation =  AppState.getMainFragmentLayout() == 1;
					if (isChumash)
						translation = true;
					if (translation) {
						if (rfragment.getBookPath() == null)
							return null;
						// get last phrase and search current book for last phrase
						ArrayList words = rfragment.getWordsOnPage();
						
						// The phrase used is the last word on the page, else the stored current
						// phrase id, and in translation mode else the last phrase of the reader.
						String phraseId = null;
						if (words != null && words.size() != 0)
							phraseId = ((Phrase)words.get(words.size()-1)).id;
						else {
							phraseId = AppState.getCurrentTranslationPhraseId();
							if (phraseId == null) {
								Phrase lastPhrase = (Phrase) AppUtils.getListLast(rfragment.getPhrases());
								if (lastPhrase != null)
									phraseId = lastPhrase.id;
							}
						}
						if (phraseId != null) {
							Phrase p = new Phrase();
							p.id = phraseId;
							p.type = "translation";

							page = PageXmlParser.findPageNumber(p, rfragment.getBookPath());  
						}
					} else {
						if (rfragment.getBookFile() == null)
							return null;
						ArrayList words = rfragment.getWordsForCurrentPage();
						
						String phraseId = null;
						if (words != null && words.size() != 0)
							phraseId = ((Phrase)words.get(words.size()-1)).id;
						else
							phraseId = AppState.getCurrentVilnaPhraseId();
						
						if (phraseId != null) {
							Phrase p = new Phrase();
							p.id = phraseId;
							p.type = "originaltext";

							page = PageXmlParser.findPageNumber(p, rfragment.getBookFile());  
						}
					}
				}
				
				return page;
			}

			protected void showPageNumber(Integer page) {
				super.onPostExecute(page);
				// A cancelled task leaves both printPage and the text unchanged.
				if (isCancelled())
					return;
				printPage = page;
				if (pageNumberText != null) {
					// Null or -1 means no page was found and restores the dash placeholder.
					if (page != null && page != -1)
						pageNumberText.setText(String.format(mainActivity.getString(R.string.print_this_page), page));
					else
						pageNumberText.setText("     -     ");
				}
			}

			@Override
			protected Object doInBackground(Object[] params) {
				return computePageNumber((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) {
				showPageNumber((Integer)result);
			}
		}.runOnThreadPool(new Void[]{null});
	}
	
	
	@Override
	protected void onRestoreManagedState(Bundle savedInstanceState,
			CustomManagedFragment.StateFlags navigator) {
		super.onRestoreManagedState(savedInstanceState, navigator);

		// Views and the click handler must exist before the list is set up and the first reload
		// runs, since reloadToc returns early without tocList.
		findListViews();
		findToolbarViews();

		clickListener = new ClickHandler();

		for (int i = 0; i < toolbarContainer.getChildCount(); ++i) {
			View child = toolbarContainer.getChildAt(i);
			if (child instanceof Button || child instanceof ImageButton) {
				child.setOnClickListener(clickListener);
			}
		}
		// Inside the sidebar container the back button is hidden.
		if (resolveContainerId() == R.id.sidebar_container) {
			findViewByIdSafe(R.id.nav_button).setVisibility(View.GONE);
		}
		setupList();
		reloadToc(true);
		
		SkuChangedEvent.observable
		  .subscribeOn(Schedulers.io())
		  .observeOn(AndroidSchedulers.mainThread())
		  .subscribe(new Observer() {
			@Override
			public void onSubscribe(Disposable subscription) {
				// The subscription is registered through addDisposable.
				addDisposable(subscription);
			}
			
			public void onEvent(SkuChangedEvent event) {
				// A different sku triggers a full reload. The same sku, or a missing one, only
				// rebinds rows to refresh checkmarks and the page number.
				if (lastKey != null && event.sku != null && !event.sku.equals(lastKey)) {
					reloadToc(true);
				} else {
					refreshList();
				}
			}

			@Override
			public void onNext(Object obj) {
				onEvent((SkuChangedEvent) obj);
			}

			@Override
			public void onComplete() {
				AppLog.log("SidebarTOCFragment", "onComplete called");
			}

			@Override
			public void onError(Throwable e) {
				AppLog.error("SidebarTOCFragment", e);
			}
		});
	}
	
	@Override
	public void onDestroyView() {
		// Nulling the view fields makes late task results skip their UI work, through the null
		// checks in applyLoaded and showPageNumber.
		if (adapter != null)
			adapter.clearHeaders();
		adapter = null;
		tocList = null;
		topLabel = null;
		bottomLabel = null;
		clickListener = null;
		pageNumberText = null;
		pageNumberTask = null;
		super.onDestroyView();
	}

	@Override
	protected View onCreateManagedView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_sidebar_toc, container, false);
	}

	@Override
	public String getScreenName() {
		return "SidebarTOCFragment";
	}

	/**
	 * Header views take the first headerCount positions. Each has a PlaceholderNode in the item
	 * list, so the positions of ExpandableListAdapter and RecyclerView agree. HEADER is -1, so it
	 * cannot collide with the node kinds 0 to 7.
	 */
	abstract class BaseTocAdapter extends ExpandableListAdapter {
		static final int HEADER = -1;

		private ArrayList headerViews;

		@Override
		public long getItemId(int position) {
			// Valid only for header positions. TocAdapter handles the others.
			return ((View) headerViews.get(position)).hashCode();
		}

		@Override
		public int getItemViewType(int position) {
			if (isHeaderPosition(position))
				return HEADER;
			return super.getItemViewType(position);
		}

		/**
		 * Clearing drops the placeholders too, so one is inserted again for each header view still
		 * held.
		 */
		@Override
		public void clearItems() {
			super.clearItems();
			// keep one placeholder item per header view
			for (int i = 0; i < headerCount(); i++) {
				super.insertItem(0, new PlaceholderNode());
			}
		}

		/**
		 * The view is appended while its placeholder is inserted at 0. All placeholders are alike,
		 * so the header at position n is the n-th one added.
		 */
		public void addHeader(View v) {
			if (headerViews == null) {
				headerViews = new ArrayList();
			}
			headerViews.add(v);
			super.insertItem(0, new PlaceholderNode());
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			((ContainerHolder) holder).setContent((View) headerViews.get(position));
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// A fresh container is created for each header holder. TocAdapter calls this only for
			// the HEADER type.
			RelativeLayout layout = new RelativeLayout(parent.getContext());
			return new ContainerHolder(layout);
		}

		@Override
		public void onViewRecycled(RecyclerView.ViewHolder holder) {
			// The header view is detached when its holder is recycled, so it can be placed in
			// another container.
			if (holder instanceof ContainerHolder) {
				((ContainerHolder) holder).clearContent();
			}
		}

		/**
		 * Drops only the view list. The placeholder items stay until the items are cleared.
		 */
		public void clearHeaders() {
			headerViews = null;
		}

		public int headerCount() {
			ArrayList views = headerViews;
			return views == null ? 0 : views.size();
		}

		/**
		 * Header positions are exactly the positions below the header count.
		 */
		public boolean isHeaderPosition(int position) {
			ArrayList views = headerViews;
			return views != null && position < views.size();
		}
	}

}
