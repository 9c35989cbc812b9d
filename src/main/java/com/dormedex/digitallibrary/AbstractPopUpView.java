/*
 * A draggable pop-up panel that appears and disappears with a scale and fade animation and can
 * switch between its own size and an expanded state that fills its parent, minus side padding.
 * init must run first: it stores the activity, config and initial frame, sets the drag bounds,
 * registers a global-layout listener that re-runs refreshPosition, and leaves the view invisible.
 * expand records the content size and position so collapse can animate back to them. Both resize
 * contentView through evaluators that write layout params on each frame, while an animating flag
 * suppresses repositioning during the position animation. release undoes init's registrations and
 * drops every stored reference, and the nested interfaces declare callbacks for page loading,
 * position changes and pane visibility.
 */
package com.dormedex.digitallibrary;

import android.animation.Animator;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import app.ui.DragGestureListener;
import com.zenrirex.widget.DraggableLinearLayout;

@SuppressLint("SetJavaScriptEnabled")
public class AbstractPopUpView extends DraggableLinearLayout
{
    protected PageListener pageListener;
    protected ReaderFragment config;
    protected PositionListener positionListener;
    protected MainActivity activity;
    
    protected View leftArrow;
    protected View rightArrow;
    /**
     * When true, setBelow keeps both arrows gone instead of showing the one that matches the side.
     */
    protected boolean arrowsHidden;
    /**
     * Set by hide2 and cleared by show2; the hide animation only makes the view invisible if this
     * is still true when it ends.
     */
    protected boolean hidden;
    
    /**
     * The view that expand and collapse resize; it must be set before either is called, because
     * both read its size.
     */
    protected View contentView;
    
    protected boolean expanded;
    
    /**
     * True from the start until the end or cancel of the x/y animation started by expand or
     * collapse; refreshPosition does nothing meanwhile.
     */
    private boolean animating;
    private View initialFrame;
    /**
     * Records whether the view was on screen at the last setHidden call.
     */
    protected boolean wasShown;
    
    /**
     * Horizontal margin kept on both sides when expanded, also used as the left and right drag
     * bounds.
     */
    protected int sidePadding;
    
    protected DragGestureListener dragListener;

    /**
     * savedX, savedY, savedWidth and savedHeight are captured by expand when it starts from the
     * collapsed state, and collapse animates back to them.
     */
    protected float savedX;
    protected float savedY;
    protected int savedWidth;
    protected int savedHeight;
    
    /**
     * The last side passed to setBelow; collapse passes it again so the arrow that expand hid
     * reappears.
     */
    protected boolean below;
    
    /**
     * Kept so release can unregister the same listener instance that init added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    
    /**
     * A view a pop-up can be opened from and placed next to: a page view, a pane or the PDF view.
     */
    public interface PopUpAnchor
    {
    };
    
    /**
     * Page content that may open pop-ups from its links; a view that does not place pop-ups itself
     * answers false.
     */
    public interface PopUpContent extends PopUpAnchor
    {
        default boolean isPopUpEnabled()
        {
            return true;
        }
    };
    
    /**
     * A pane of the split reader that hides its own parts when both sides are shown.
     */
    public interface PaneHost
    {
        void updatePaneVisibility(boolean primaryVisible, boolean secondaryVisible);
    };
    
    /**
     * A page view that places the pop-ups opened from it, following their load.
     */
    public interface PopUpHost extends PageListener
    {
    };
    
    public interface PageListener extends PopUpAnchor
    {
        void onStateChanged(boolean isGoBackEnabled, boolean isGoForwardEnabled);
        
        void onPageStarted(PopUpHTMLView view, PositionListener position);
        
        void onPageLoaded(PopUpHTMLView view, PositionListener position);
        
        void setPageTitleLayout(View layout);
    };
    
    public interface PositionListener
    {
        void onPositionChanged(int newPosition, Integer selectedPosition, int offset, Boolean recoveredFromKeyboard);
        
        void onPositionSettled(int pointerCount, int newPosition, boolean fromKeyboard);
    };

    public AbstractPopUpView(Context context)
    {
        super(context);
    }

    public AbstractPopUpView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AbstractPopUpView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    /**
     * Stores contentView's size and this view's position, the state that collapse returns to.
     */
    private void saveFrameSize()
    {
        savedWidth = contentView.getWidth();
        savedHeight = contentView.getHeight();
        savedX = getX();
        savedY = getY();
    }

    /**
     * collapse has no animate flag, so collapsing always animates whatever is passed here.
     */
    public void toggle(boolean animate)
    {
        if (expanded)
        {
            collapse();
        }
        else
        {
            expand(animate);
        }
    }
    
    /**
     * Makes each added child clickable so it handles its own taps, then picks the drag handle: the
     * close button if this layout contains one, otherwise the title view.
     */
    @Override
    public void addView(View child)
    {
        super.addView(child);

        child.setClickable(true);
        
        if (findViewById(R.id.closeButton) != null)
        {
            setDraggableView(true, child.findViewById(R.id.closeButton));
        }
        else
        {
            setDraggableView(true, child.findViewById(R.id.title));
        }
    }
    
    /**
     * Returns the parent only when it is a View, and null when the view is detached or its parent
     * is not a View.
     */
    public View getFrame()
    {
        if (getParent() != null && getParent() instanceof View)
        {
            return (View)getParent();
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Falls back to 0 when there is no frame, for example before the view is attached.
     */
    public int getFrameHeight()
    {
        if (getFrame() != null)
        {
            return getFrame().getHeight();
        }
        else
        {
            return 0;
        }
    }
    
    public int getFrameWidth()
    {
        if (getFrame() != null)
        {
            return getFrame().getWidth();
        }
        else
        {
            return 0;
        }
    }
    
    public View getInitialFrame()
    {
        return initialFrame;
    }
    
    public int getSidePadding()
    {
        return sidePadding;
    }
    
    /**
     * Returns a constant 20 regardless of state.
     */
    public int getVerticalPadding()
    {
        return 20;
    }
    
    /**
     * Skipped while the x/y animation runs, so the superclass repositioning does not move the view
     * while it is being animated to its target.
     */
    @Override
    public void refreshPosition()
    {
        if (animating)
            return;

        super.refreshPosition();
    }
    
    /**
     * Every size change, including the steps produced by expand and collapse, is followed by a
     * position refresh unless the position animation is running.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        refreshPosition();
    }

    /**
     * Clears the expanded flag first, then animates width and height back to the saved values and
     * moves the view back to the saved x and y. The saved values only hold real data once expand
     * has run; before that they are all 0.
     */
    public void collapse()
    {
        expanded = false;
        
        final ValueAnimator anim = ValueAnimator.ofObject(new WidthEvaluator(contentView), contentView.getWidth(), savedWidth);
        anim.start();
        
        final ValueAnimator anim2 = ValueAnimator.ofObject(new HeightEvaluator(contentView), contentView.getHeight(), savedHeight);
        anim2.start();
        
        // The view's property animator is shared by every animate() call, and setListener replaces
        // whatever listener was set on it before.
        animate().x(savedX).y(savedY).setListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator arg0)
            {
                animating = true;
            }
            
            @Override
            public void onAnimationRepeat(Animator arg0)
            {
            }
            
            @Override
            public void onAnimationEnd(Animator arg0)
            {
                animating = false;
            }
            
            @Override
            public void onAnimationCancel(Animator arg0)
            {
                animating = false;
            }
        });
        
        // Re-applies the arrow visibility for the remembered side, because expand set both arrows
        // to gone.
        setBelow(below);
    }
    
    /**
     * Unregisters the global-layout listener and drag callbacks and nulls every stored reference;
     * after this the view needs init again before it can be used.
     */
    public void release()
    {
        try
        {
            getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);   
        }
        catch (NoSuchMethodError e)
        {
            // Older platforms only provide the deprecated method
            getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);   
        }
        layoutListener = null;

        // The cast selects the DragListener overload, since a bare null would also match View's
        // own setOnDragListener.
        setOnDragListener((DraggableLinearLayout.DragListener) null);
        setOnSnapChangedListener(null);

        pageListener = null;
        config = null;
        positionListener = null;
        dragListener = null;

        activity = null;

        leftArrow = null;
        rightArrow = null;

        contentView = null;
        initialFrame = null;
    }
    
    /**
     * Size and position are saved only when the view is not already expanded, so a second expand
     * cannot overwrite the collapsed values with expanded ones. The target is x = sidePadding, y =
     * 0, width = parent width − 2 × sidePadding and height = parent height; with a 1080-wide
     * parent and sidePadding 40, the content becomes 1000 wide at x 40. The parent must be a View,
     * because the cast below requires it.
     */
    public void expand(boolean animate)
    {
        if (!expanded)
        {
            saveFrameSize();
        }
        
        expanded = true;
        
        if (animate)
        {
            animate().x(sidePadding).y(0.0f).setListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator arg0)
                {
                    animating = true;
                }
                
                @Override
                public void onAnimationRepeat(Animator arg0)
                {
                }
                
                @Override
                public void onAnimationEnd(Animator arg0)
                {
                    animating = false;
                }
                
                @Override
                public void onAnimationCancel(Animator arg0)
                {
                    animating = false;
                }
            });
            
            final ValueAnimator anim1 = ValueAnimator.ofObject(new WidthEvaluator(contentView), contentView.getWidth(), ((View)getParent()).getWidth() - sidePadding * 2);
            anim1.start();
            
            final ValueAnimator anim2 = ValueAnimator.ofObject(new HeightEvaluator(contentView), contentView.getHeight(), ((View)getParent()).getHeight());
            anim2.start();
        }
        else
        {
            // Zero-duration animations jump straight to the target values through the same
            // evaluators.
            animate().x(sidePadding).y(0.0f).setDuration(0);
            ValueAnimator.ofObject(new WidthEvaluator(contentView), contentView.getWidth(), ((View)getParent()).getWidth() - sidePadding * 2).setDuration(0).start();
            ValueAnimator.ofObject(new HeightEvaluator(contentView), contentView.getHeight(), ((View)getParent()).getHeight()).setDuration(0).start();

            // Repeats the same jumps from the message queue, so they are applied again using the
            // parent and content sizes read at that later time.
            post(new Runnable() {
                
                @Override
                public void run()
                {
                    animate().x(sidePadding).y(0.0f).setDuration(0);
                    ValueAnimator.ofObject(new WidthEvaluator(contentView), contentView.getWidth(), ((View)getParent()).getWidth() - sidePadding * 2).setDuration(0).start();
                    ValueAnimator.ofObject(new HeightEvaluator(contentView), contentView.getHeight(), ((View)getParent()).getHeight()).setDuration(0).start();
                }
            });
        }
        
        // Both arrows are hidden while expanded; collapse brings the right one back through
        // setBelow.
        if (leftArrow != null)
        {
            leftArrow.setVisibility(View.GONE);
        }
        
        if (rightArrow != null)
        {
            rightArrow.setVisibility(View.GONE);
        }
    }
    
    /**
     * Interpolates like IntEvaluator and, as a side effect, writes each value into the view's
     * layout width, which is how the animator resizes the view; the returned value is unchanged.
     */
    private class WidthEvaluator extends IntEvaluator
    {
        private View view;
        
        public WidthEvaluator(View view)
        {
            super();
            this.view = view;
        }

        @Override
        public Integer evaluate(float fraction, Integer startValue, Integer endValue)
        {
            Integer number = super.evaluate(fraction, startValue, endValue);
            
            int width = number;
            
            // Example: animating from 300 to 1000 while lp.width is 300, a frame value of 304
            // differs by 4 and is skipped, 306 differs by 6 and is applied, and 1000 is always
            // written because it equals the end value.
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            
            // Skip small steps to avoid relayouting on every frame, but always apply the final value
            if (width == endValue || Math.abs(lp.width - width) > 5)
            {
                lp.width = width;
                view.setLayoutParams(lp);
            }
            
            return number;
        }
    }
    
    /**
     * Same approach as WidthEvaluator, but every frame's height is written, with no threshold.
     */
    private class HeightEvaluator extends IntEvaluator
    {
        private View view;
        
        public HeightEvaluator(View view)
        {
            super();
            this.view = view;
        }

        @Override
        public Integer evaluate(float fraction, Integer startValue, Integer endValue)
        {
            Integer number = super.evaluate(fraction, startValue, endValue);
            
            int height = number;
            
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.height = height;
            view.setLayoutParams(lp);
            
            return number;
        }
    }
    
    /**
     * Passing false only clears the flag; the arrows stay gone until the next setBelow call shows
     * one.
     */
    protected void setArrowsHidden(boolean hidden)
    {
        arrowsHidden = hidden;
        
        if (hidden == true)
        {
            if (leftArrow != null)
            {
                leftArrow.setVisibility(View.GONE);
            }
            
            if (rightArrow != null)
            {
                rightArrow.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Changes nothing on screen unless both arrows exist. Hidden arrows win over the side;
     * otherwise true shows the left arrow and false shows the right, with the other set to gone.
     */
    public void setBelow(boolean recall)
    {
        below = recall;
        
        if (leftArrow != null && rightArrow != null)
        {
            if (arrowsHidden == true)
            {
                if (leftArrow != null)
                {
                    leftArrow.setVisibility(View.GONE);
                }
                
                if (rightArrow != null)
                {
                    rightArrow.setVisibility(View.GONE);
                }
            }
            else if (recall == true)
            {
                leftArrow.setVisibility(View.VISIBLE);
                rightArrow.setVisibility(View.GONE);
            }
            else
            {
                rightArrow.setVisibility(View.VISIBLE);
                leftArrow.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * The hidden flag is set even when the view is not on screen, and in that case the method
     * returns without animating. An expanded view is collapsed first, then scaled and faded to
     * zero.
     */
    public void hide2()
    {
        hidden = true;
        
        if (!isShown())
            return;
        
        if (expanded)
        {
            collapse();
        }

        animate().scaleX(0.0f).scaleY(0.0f).alpha(0.0f).setListener(new Animator.AnimatorListener()
        {
            
            @Override
            public void onAnimationStart(Animator arg0)
            {
            }
            
            @Override
            public void onAnimationRepeat(Animator arg0)
            {
            }
            
            @Override
            public void onAnimationEnd(Animator arg0)
            {
                // A show2 call during the fade clears the flag, so the view is not made invisible
                // under it.
                if (hidden)
                    setVisibility(View.INVISIBLE);
            }
            
            @Override
            public void onAnimationCancel(Animator arg0)
            {
            }
        });
    }
    
    /**
     * Must run before show2, expand or release. Both drag bounds are set to sidePadding, and the
     * view starts invisible until show2.
     */
    public void init(MainActivity activity, int sidePadding, ReaderFragment config, View initialFrame)
    {
        super.configureDragging(false, false);

        this.activity = activity;
        this.sidePadding = sidePadding;
        this.config = config;
        this.initialFrame = initialFrame;
        
        setRightBound(sidePadding);
        setLeftBound(sidePadding);
        
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            
            @Override
            public void onGlobalLayout()
            {
                refreshPosition();
            }  
        };
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // onDragMove toggles expansion with animation; the start and end events are ignored.
        dragListener = new DragGestureListener() 
        {
            @Override
            public void onDragStart(MotionEvent event, float x, float y) 
            {
                // not used
            }
            
            @Override
            public void onDragMove(MotionEvent event, float x, float y) 
            {
                toggle(true);
            }
            
            @Override
            public void onDragEnd(MotionEvent event, float x, float y) 
            {
                // not used
            }
        };
        
        // Starting a drag hides both arrows, and they stay hidden through setBelow until
        // setArrowsHidden(false) is called.
        setOnDragListener(new DraggableLinearLayout.DragListener()
        {
            @Override
            public void onDragStarted(View v)
            {
                setArrowsHidden(true);
            }

            @Override
            public void onDragged(View v)
            {
            }

            @Override
            public void onDragEnded(View v)
            {
            }
        });
        
        setVisibility(INVISIBLE);
    }

    public boolean isExpanded() {
        return expanded;
    }
    
    /**
     * Sets MATCH_PARENT on the view and then on each ancestor in turn, stopping below contentView
     * so contentView's own size is left alone. Without contentView among the ancestors, it climbs
     * until the parent is no longer a View. Every view on the way needs non-null layout params.
     */
    protected void fillParents(View view)
    {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;

        view.setLayoutParams(lp);

        if (view.getParent() instanceof View && !view.getParent().equals(contentView))
        {
            fillParents((View)view.getParent());
        }
    }

    /**
     * Only records whether the view was shown; passing false makes nothing visible and does not
     * clear the hidden flag.
     */
    public void setHidden(boolean hidden)
    {
        wasShown = isShown();
        
        if (hidden == true)
        {
            setVisibility(INVISIBLE);
        }
    }
    
    public void show2()
    {
        // Already on screen and not fading out: only reposition, without replaying the entry animation.
        if (isShown() && !hidden)
        {
            refreshPosition();
            return;
        }
        
        hidden = false;
        
        // Starts fully transparent, flat vertically and at 0.9 width, with the pivot at the top
        // edge, so over 200 ms the view unrolls downward from its top as it fades in, then
        // repositions itself.
        setVisibility(VISIBLE);
        
        setAlpha(0.0f);
        setScaleY(0.0f);
        setScaleX(0.9f);
        setPivotY(0.0f);

        int duration = 200;
        animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(duration).setListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator arg0)
            {
            }
            
            @Override
            public void onAnimationRepeat(Animator arg0)
            {
            }
            
            @Override
            public void onAnimationEnd(Animator arg0)
            {
                refreshPosition();
            }
            
            @Override
            public void onAnimationCancel(Animator arg0)
            {
            }
        });
    }
}
