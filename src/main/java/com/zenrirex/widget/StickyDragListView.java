/*
 * Adds drag-and-drop reordering to a sticky-header list. A press on an item's drag handle, whose
 * id comes from the adapter, starts a drag. On ACTION_DOWN the pressed row is copied into a
 * translucent ImageView added to the window. Each ACTION_MOVE repositions that image, auto-scrolls
 * near the top or bottom edge and asks the adapter to move the item. Any other action drops the
 * item. The adapter must be a DragNDropAdapter, set directly or wrapped, and it receives the
 * start, move and end callbacks; an optional listener set here is called before it. The fields
 * dragging, dragPosition and dragView carry the drag across touch events.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.WrapperListAdapter;

import se.emilsjolander.stickylistheaders.WrapperView;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class StickyDragListView extends StickyListHeadersListView {
 // an ImageView that acts as a drag image
	 ImageView dragView;
	 // id of item drag handle, if 0, dragging is disabled
	 int dragHandleId = 0;
	 // position of view being dragged within adapter, i.e. adapter.getItem(dragPosition)
	 int dragPosition = -1;
	 /**
	  * When false, moves and drops whose target row has a different header id from the dragged row
	  * are rejected.
	  */
	 private boolean canDragAcrossHeaders;
 
  // listener for drag n' drop events
  public interface OnItemDragNDropListener {
    /**
     * endPosition is the drop row. It is the start row instead when the drop lands on no item, or
     * crosses headers while that is disallowed.
     */
    public void onItemDragEnded(
      StickyDragListView parent, 
      View view, 
      int startPosition,
      int endPosition,
      long id);
    
    /**
     * As called from moveDragItem, previousPosition receives the adapter row under the finger and
     * newPosition receives the header-adjusted reference row.
     */
    public void onItemDragMoved(
      StickyDragListView parent, 
      View view,
      View targetView, 
      int startPosition,
      int previousPosition,
      int newPosition,
      long id);
    
    public void onItemDragStarted(
      StickyDragListView parent, 
      View view, 
      int position, 
      long id);
  }

  /**
   * Runs the auto-scroll runnables. All of its callbacks are removed when the finger leaves the
   * edge zones or the drag stops.
   */
  private Handler handler;
  /**
   * These flags stop a repeated move inside the same edge zone from restarting an auto-scroll that
   * is already running.
   */
  private boolean scrollingUp;
  private boolean scrollingDown;
  
  // when the drag motion starts, record the y-coord offset from the orig view and the drag event
  // we use this offset so that when we move the drag view, we move it the same amount the drag event has moved.
  int touchOffsetY;
  WindowManager windowManager;
  OnItemDragNDropListener dragListener;
  // keep track of if we're doing drag n' drop
  boolean dragging = false;

  public StickyDragListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }
  
  // given the x/y coords of a touch event,
  //   get the adapter position.
  // return -1 if the point is not on an item view
  private int pointToAdapterPosition(int x, int y) {
    // Subtracts the list's header views so the result indexes the adapter. For example, with one
    // header view, list position 4 maps to adapter position 3.
    int pos = getWrappedList().pointToPosition(x, y);
    if (pos != AdapterView.INVALID_POSITION) {
        pos = pos-getHeaderViewsCount();
    }
    return pos;
  }
  
  private void init() {
    windowManager = (WindowManager) this.getContext()
      .getSystemService(Context.WINDOW_SERVICE);
    handler = new Handler();
    setSaveEnabled(false); // do not save instance state of this view.
    // Touches received by this listener are passed straight to onTouchEvent, and its return value
    // decides whether they are consumed.
    setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        return onTouchEvent(event);
      }
    });
  }
  
  private void startDrag(int itemIndex, int y) {
	  // itemIndex is a child index in the wrapped list. When that child is a WrapperView carrying
	  // a header, its inner item view is used, so the snapshot leaves out the header.
	  View itemview = getWrappedList().getChildAt(itemIndex);
	      if(itemview instanceof WrapperView) {
	    	  WrapperView header = (WrapperView) itemview;
	    	  if(header.hasHeader()) { // wraps a header
	    		  itemview = header.getItem();
	    	  }
	      }
	      if (itemview == null) return;
    long id = getWrappedList().getItemIdAtPosition(dragPosition);
    if (dragListener != null) {
      dragListener.onItemDragStarted(this, itemview, dragPosition, id);
    }
    StickyListHeadersAdapter adapter = StickyDragListView.this.getAdapter();
    StickyDragListView.OnItemDragNDropListener dragAdapter;
      // The drag callbacks go to the adapter itself. It is unwrapped first when it is a
      // WrapperListAdapter, and either way it must be a DragNDropAdapter or the cast throws.
      if(adapter instanceof WrapperListAdapter) {
    	  dragAdapter = (DragNDropAdapter)
    		      ((WrapperListAdapter) adapter).getWrappedAdapter();
      }else {
    	  dragAdapter = (DragNDropAdapter) adapter;
    	  
      }
      dragAdapter.onItemDragStarted(this, itemview,
        dragPosition, id);
    // The drawing cache is copied into a separate bitmap, so the floating image still has its
    // pixels after stopDrag destroys the cache.
    itemview.setDrawingCacheEnabled(true);
    Bitmap bm = Bitmap.createBitmap(itemview.getDrawingCache());
    WindowManager.LayoutParams params
      = new WindowManager.LayoutParams();
    params.gravity = Gravity.TOP;
    params.x = 0;
    // Example: a touch 20px into a row, at list y 120, in a list whose top is at screen y 200,
    // gives rawY 320 and touchOffsetY 20 - 200 = -180. The window y is then 120 + 180 = 300, which
    // is the row's top on screen.
    params.y = y - touchOffsetY;
    
    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
    params.width = WindowManager.LayoutParams.WRAP_CONTENT;
    // The overlay is neither focusable nor touchable, so it never takes the ongoing gesture away
    // from the list.
    params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
      | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
      | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
      | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
      | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
    params.format = PixelFormat.TRANSLUCENT;
    params.windowAnimations = 0;

    Context context = getContext();
    ImageView v = new ImageView(context);
    v.setImageBitmap(bm);
    // Half transparency keeps the rows under the floating image visible.
    v.setAlpha(0.5f);
    
    windowManager.addView(v, params);
    dragView = v;
    itemview.invalidate();
    
  }

  /**
   * itemIndex is a child index. y is the adapter position under the finger, or -1 when the finger
   * is over no item.
   */
  private void stopDrag(int itemIndex, int y) {
    // Stops any pending auto-scroll before the drag state is cleared.
    handler.removeCallbacksAndMessages(null);
    scrollingDown = false;
    scrollingUp = false;
    if (dragView == null) return;
    View itemview = getWrappedList().getChildAt(itemIndex);
    if(itemview instanceof WrapperView)
    {
  	  WrapperView header = (WrapperView) itemview;
  	  if(header.hasHeader()) {// wraps a header
  		  itemview = header.getItem();
  	  }
    }
    DragNDropAdapter adapter = 
      (DragNDropAdapter) this.getAdapter();
    long sectionStart = adapter.getHeaderId(dragPosition);
    // A drop across headers while that is disallowed is treated like a miss, and a miss puts the
    // item back at its start position.
    if (y != -1) {
      long sectionEnd = adapter.getHeaderId(y);
      if (!canDragAcrossHeaders && sectionStart != sectionEnd) {
        y = -1;
      }
    }
    if (y == -1) y = dragPosition;
    
    if (itemview != null) {
      itemview.setDrawingCacheEnabled(false);
      itemview.destroyDrawingCache();
    }
    
    //at this point, we must call the adapter to drop the item 
    //in its new place
    long id = getWrappedList().getItemIdAtPosition(dragPosition);
    if (dragListener != null) {
      dragListener.onItemDragEnded(this, itemview,
        dragPosition, y, id);
    }
    StickyListHeadersAdapter ad = StickyDragListView.this.getAdapter();
    StickyDragListView.OnItemDragNDropListener dragAdapter;
      if(ad instanceof WrapperListAdapter) {
    	  dragAdapter = (DragNDropAdapter)
    		      ((WrapperListAdapter) ad).getWrappedAdapter();
      }else {
    	  dragAdapter = (DragNDropAdapter) ad;
    	  
      }
    dragAdapter.onItemDragEnded(this, itemview,
        dragPosition, y, id);
    // The floating window is hidden, removed and emptied. dragPosition is reset so that later move
    // and up events do nothing until a new drag starts.
    dragView.setVisibility(GONE);
    windowManager.removeView(dragView);
    dragView.setImageDrawable(null);
    dragView = null;
    dragPosition = AdapterView.INVALID_POSITION;
    getWrappedList().invalidateViews();
  }

  /**
   * position is the dragged adapter row, y is the row under the finger (or -1), itemIndex and
   * itemAtPointIndex are their child indices, and pointY is the finger's list y. referencePoint
   * starts at the dragged row and is shifted by header geometry before deciding whether the
   * adapter moves the item.
   */
  private void moveDragItem(int position, int y, int itemIndex, int itemAtPointIndex, int pointY) {
	  if (dragView == null) return;
	    View v = getWrappedList().getChildAt(itemIndex);
	      int referencePoint = position;
	      if(v instanceof WrapperView) {
	    	  WrapperView header = (WrapperView) v;
	    	  if(header.hasHeader()) { // wraps a header
	    		  int headerBottom = v.getBottom();
	    		  v = header.getItem();
	    		  // When the dragged row's wrapper has a header and the finger is above the
	    		  // wrapper's bottom minus the item's top inside it, the reference moves to the
	    		  // previous row; for example, 5 becomes 4.
	    		  if(position > 0 && pointY < (headerBottom-v.getTop()) ) {
	    			  referencePoint = position-1;
	    		  }else {
	    			  referencePoint = position;
	    		  }
	    	  }
	      }
	      //When going down
	      if(itemIndex < getWrappedList().getChildCount()-1){
	    	  View next = getWrappedList().getChildAt(itemIndex+1);
	    	  if(next != null && next instanceof WrapperView) {
	    		 WrapperView nextHeader = (WrapperView) next;
	    		 if(nextHeader.hasHeader()) { // wraps a header
	    			 int nextHeaderTop = next.getTop();
	    			 // When the next child begins with a header and the finger is below that
	    			 // child's top, the reference moves down one row, but never past the last
	    			 // adapter row.
	    			 if(referencePoint < getCount()-1 && pointY >  nextHeaderTop) {
	    				 referencePoint++;
	    			 }
	    		 }
	    	  }
	      }

    DragNDropAdapter adapter = 
      (DragNDropAdapter) this.getAdapter();
    long sectionStart = adapter.getHeaderId(position);
    long sectionEnd;
    View itemview = null;
    // When the finger is over the dragged row itself, or over no row, the header check uses the
    // adjusted reference. Otherwise the target row decides both the header and the reference
    // point.
    if (y == position || y == AdapterView.INVALID_POSITION) {
      sectionEnd = adapter.getHeaderId(referencePoint);
    } else {
      sectionEnd = adapter.getHeaderId(y);
      
      itemview = getWrappedList().getChildAt(itemAtPointIndex);
      if(itemview instanceof WrapperView)
      {
    	  WrapperView header = (WrapperView) itemview;
    	  if(header.hasHeader()) {// wraps a header
    		  itemview = header.getItem();
    	  }
      }
      referencePoint = y;
    }
    
    // A rejected move across headers sets y to -1, which skips every callback below.
    if (!canDragAcrossHeaders && sectionStart != sectionEnd) {
      y = -1;
    }
    if (y != -1) {
      StickyDragListView.OnItemDragNDropListener dragAdapter;
      StickyListHeadersAdapter adapter1 = StickyDragListView.this.getAdapter();
        if(adapter1 instanceof WrapperListAdapter) {
      	  dragAdapter = (DragNDropAdapter)
      		      ((WrapperListAdapter) adapter1).getWrappedAdapter();
        }else {
      	  dragAdapter = (DragNDropAdapter) adapter1;
      	  
        }
      
      if (v != null && itemview != null){
        v.setDrawingCacheEnabled(false);
        v.destroyDrawingCache();
      }

      long id = getWrappedList().getItemIdAtPosition(dragPosition);
      if (dragListener != null) {
        dragListener.onItemDragMoved(this, v, itemview,
          dragPosition, y, referencePoint, id);
      }

      // The adapter is asked to move only when the target or the reference differs from the
      // dragged row. After that, dragPosition follows y.
      if (y != position || referencePoint != position) {
        dragAdapter.onItemDragMoved(this, v, itemview,
            dragPosition, y, referencePoint, id);
        dragPosition = y;
      }
      getWrappedList().invalidateViews();
    }
  }

  /**
   * Moves the floating image with the finger, then chooses an auto-scroll mode from how close y is
   * to the list's edges.
   */
  private void updateDragView(int x, int y) {
	  if (dragView == null) return;
	    WindowManager.LayoutParams layoutParams
	      = (WindowManager.LayoutParams) dragView.getLayoutParams();
	    layoutParams.x = x;
	    layoutParams.y = y - touchOffsetY;
	    windowManager.updateViewLayout(dragView, layoutParams);

	    // The edge zone is a fifth of the list height, and the top zone is widened by the bottom
	    // of the first child's header. For example, a 1000px list with a header bottom of 48
	    // scrolls up while |y| < 248 and scrolls down while |y - 1000| < 200.
	    int threshold = this.getHeight() / 5;
	    int headerOffset = 0;
	    if(getWrappedList().getChildCount() > 0) {
	    	if(getWrappedList().getChildAt(0) instanceof WrapperView) {
	    		if(((WrapperView)getWrappedList().getChildAt(0)).hasHeader()) {
	    			headerOffset = ((WrapperView)getWrappedList().getChildAt(0)).getHeader().getBottom();
	    		}
	    	}
	    }
	   
	    if (Math.abs(y) < threshold + headerOffset) {
	      if (scrollingUp) return;
	      handler.removeCallbacksAndMessages(null);
	      scrollingUp = true;
	      scrollingDown = false;
	      // Each runnable runs once at once, then reposts itself every 5 ms, scrolling 30px each
	      // time, until its own bounds check fails or the handler's callbacks are removed.
	      new Runnable() {
	        @Override
	        public void run() {
	        	int top = 0;
	        	View firstChild = getWrappedList().getChildAt(0);
        		if(firstChild != null) {
        			top = firstChild.getTop();
        		}
	          if (StickyDragListView.this.getFirstVisiblePosition() > 0 || top < 0 ) {
	        	  scrollListBy2(-30);
	            handler.postDelayed(this, 5L);
	          }
	        }
	      }.run();
	    } else if (Math.abs(y - this.getHeight()) < threshold) {
	      if (scrollingDown) return;
	      handler.removeCallbacksAndMessages(null);
	      scrollingUp = false;
	      scrollingDown = true;
	      new Runnable() {
	        @Override
	        public void run() {
	        	int bottom = 0;
	        	View lastChild = getWrappedList().getChildAt(getWrappedList().getChildCount()-1);
	        	if(lastChild != null) {
	        		bottom = lastChild.getBottom();
	        	}
	          if (StickyDragListView.this.getLastVisiblePosition() < 
	            StickyDragListView.this.getCount() - 1 || bottom > 0) {
	            scrollListBy2(30 );
	            handler.postDelayed(this, 5L);
	          }
	        }
	      }.run();
	    } else {
	      handler.removeCallbacksAndMessages(null);
	      scrollingDown = false;
	      scrollingUp = false;
	    }
  }
  
  /**
   * Maps the touch to the visible child, unwraps a header wrapper and tests the point against the
   * handle view's bounds in list coordinates.
   */
  public boolean isTouchOnDragHandle(MotionEvent event) {
    if (dragging) return true; // if we're already dragging, assume we are on the handle
    if (dragHandleId == 0) return false; // if no id set, you can't drag

    int x = (int) event.getX();
    int y = (int) event.getY();
    int position = pointToAdapterPosition(x, y);
    if (position == AdapterView.INVALID_POSITION) return false;
    
    // Converts the adapter position back to a child index by subtracting the first visible
    // position and adding back the header views count.
    int childIndex = position - getWrappedList().getFirstVisiblePosition() + getHeaderViewsCount();
    View itemview = getWrappedList().getChildAt(childIndex);
    int offset = 0;
    if(itemview instanceof WrapperView)
    {
  	  WrapperView header = (WrapperView) itemview;
  	  if(header.hasHeader()) {// wraps a header
  		  offset = itemview.getTop();
  		  itemview = header.getItem();
  	  }
    }
    View dragHandle = itemview.findViewById(dragHandleId);
    if(dragHandle == null) return false;
    int top = offset +itemview.getTop() + dragHandle.getTop();
    int bottom = offset + top + dragHandle.getHeight();
        
    int leftOffset = itemview.getLeft();

    int left = leftOffset + dragHandle.getLeft();
    int right = left + dragHandle.getWidth();
    
    // Both edges count, so a point exactly on the handle's border is a hit.
    if (left > x || x > right) return false;
    if (top > y || y > bottom) return false;
    

    return true;
  }

  /**
   * Scrolls the inner list by y pixels; negative values scroll toward the start.
   */
  public void scrollListBy2(int y) {
    this.getWrappedList().scrollListBy(y);
  }

  public View getDragView() { return dragView; }
  
  @Override
  public boolean onTouchEvent(MotionEvent event) {
	  int action = event.getAction();

	    // get the ListView position and the view at that position
	    int x = (int) event.getX();
	    int y = (int) event.getY();

	    // if we're not already dragging, check if we're on a drag handle
	    // event is handled by drag n' drop manager
	    if (action == MotionEvent.ACTION_DOWN && isTouchOnDragHandle(event)) {
	      dragging = true;
	    }

	    // if we are doing drag n' drop..
	    if (dragging) {
	      switch (action) {
	        case MotionEvent.ACTION_DOWN:
	          int position = pointToAdapterPosition(x, y);
	          dragPosition = position;
	          if (position != AdapterView.INVALID_POSITION) {
	        	  // get index for the view children of the ListView, based on this position
	              int itemIndex = position - getWrappedList().getFirstVisiblePosition() + getHeaderViewsCount();
	              View itemview = getWrappedList().getChildAt(itemIndex);
	              int offset = 0;
	              if(itemview instanceof WrapperView)
	              {
	            	  WrapperView header = (WrapperView) itemview;
	            	  if(header.hasHeader()) {// wraps a header
	            		  offset = itemview.getTop();
	            		  itemview = header.getItem();
	            	  }
	              }
	              // deltaY is the finger's distance below the top of the pressed row, including
	              // the wrapper's top when a header is present.
	              int deltaY = y - (offset+itemview.getTop());
	              // record the coord offset
	              touchOffsetY = deltaY - ((int) event.getRawY() - y);
	              startDrag(itemIndex, y);
	              // Places the image at once, and may start auto-scroll if the press is already
	              // inside an edge zone.
	              updateDragView(0, y);
	            }
	          break;
	        case MotionEvent.ACTION_MOVE:
	          // The image follows the finger even when dragPosition is invalid, which happens when
	          // the press landed on no item.
	          updateDragView(0, y);
	          if (dragPosition != AdapterView.INVALID_POSITION) {
	            // call move if we haven't resized to a point without the item
	            int finalPosition = pointToAdapterPosition(x, y);
	            
	            int itemIndex = dragPosition - getWrappedList().getFirstVisiblePosition() + getHeaderViewsCount();
	            int itemAtPointIndex = finalPosition - getWrappedList().getFirstVisiblePosition() + getHeaderViewsCount();
	            moveDragItem(dragPosition, finalPosition, itemIndex, itemAtPointIndex, y);
	          }
	          break;
	        // Up, cancel and any other action end the drag. finalPosition may be -1, which
	        // stopDrag maps back to the start row.
	        default:
	          dragging = false;
	          if (dragPosition != AdapterView.INVALID_POSITION) {
	            int finalPosition = pointToAdapterPosition(x, y);
	                        
	            stopDrag(
	              dragPosition - getWrappedList().getFirstVisiblePosition() + getHeaderViewsCount(),
	              finalPosition);
	          }
	          break;
	      }
	      return true; // event has been handled
	    }

    return super.onTouchEvent(event);
  }
  
  @Override
  public void setAdapter(StickyListHeadersAdapter adapter) {
	  // Every adapter passed in is cast to DragNDropAdapter, so setting an adapter also refreshes
	  // the drag handle id.
	  this.setDragNDropAdapter((DragNDropAdapter)adapter);
  }

  public void setCanDragAcrossHeaders(boolean canDragAcrossHeaders) {
    this.canDragAcrossHeaders = canDragAcrossHeaders;
  }
  
  public void setDragNDropAdapter(DragNDropAdapter adapter) {
    // A handle id of 0 turns dragging off, because isTouchOnDragHandle then rejects every press
    // that does not continue a drag.
    dragHandleId = adapter.getDragHandleId();
    super.setAdapter(adapter);
  }
  
  public void setOnItemDragNDropListener(OnItemDragNDropListener dragListener) {
    this.dragListener = dragListener;
  }
  
  public StickyDragListView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      init();
    }
}
