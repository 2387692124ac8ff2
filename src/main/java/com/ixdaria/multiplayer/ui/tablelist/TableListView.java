package com.ixdaria.multiplayer.ui.tablelist;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ScrollView;

import com.ixdaria.android.util.EndAnimatorListener;
import com.ixdaria.multiplayer.state.TableInfo;
import com.ixdaria.multiplayer.ui.R;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Vertical list of table views. Its parent must be the ScrollView, since getScrollView casts the
 * parent. Child view order always matches the ascending display-id order of tablesMap, and the
 * insert and remove code relies on that.
 */
public class TableListView extends ViewGroup {
	
	private SortedMap<Integer, TableListTable>	tablesMap;
	private int				sidePadding;
	private int				tableTopBottomMargin;
	private boolean			needsPositionUpdate;
	private boolean			updatingPositions;
	private boolean			tableAvailable = false;
	private int				plannedScroll;
	private int				tableListHeight;
	private ObjectAnimator	noGamesAnimator;

	public TableListView( Context context ) {
		super( context );
		setup();
	}

	public TableListView( Context context, AttributeSet attrs ){
		super( context, attrs );
		setup();
	}

	public TableListView( Context context, AttributeSet attrs, int defStyle ){
		super( context, attrs, defStyle );
		setup();
	}

	protected void setup(){
		tablesMap = new TreeMap<>();
		needsPositionUpdate = false;
		updatingPositions = false;
		Resources resources = getContext().getResources();
		sidePadding = resources.getDimensionPixelSize( R.dimen.multiplayer_menu_content_padding );
		tableTopBottomMargin = resources.getDimensionPixelSize( R.dimen.multiplayer_table_margin_top_bottom );
	}
	
	public void removeAllTables() {
	}
	
	public void updateTables( List<TableInfo> tables ){
		needsPositionUpdate = true;
		
		SortedMap<Integer, TableListTable>	tablesToAdd = new TreeMap<>();
		
		// Update all the existing tables and put any new ones in tablesToAdd.
		for ( TableInfo tableInfo: tables ) {
			Integer	key = tableInfo.getDisplayId();
			TableListTable table = tablesMap.get( key );
			// Only visible, available tables get a new view. Existing tables are still updated
			// when they become unavailable, so they can fade out.
			if ( table == null && tableInfo.isVisible() && tableInfo.isAvailable() ) {
				table = new TableListTable( this );
				tablesToAdd.put( key, table );
			}
			
			if ( table != null )
				table.setTableInfo( tableInfo );
		}

		// Insert any newly created table views into the appropriate spots in the list.
		List<Integer> existing = new ArrayList<>( tablesMap.keySet() );
		List<Integer> toAdd = new ArrayList<>( tablesToAdd.keySet() );
		int i = toAdd.size() - 1;
		for ( int a = existing.size() - 1; a >= 0; a-- ) {
			while ( i >= 0 && toAdd.get( i ) > existing.get( a ) ) {
				// Add the new view at the current position
				addView( tablesToAdd.get( toAdd.get( i ) ).getTableView(), a + 1 );
				i--;
			}
			
			// Fast exit if we've added all the new views.
			if ( i < 0 )
				break;
		}
		
		// Add any additional new views at the beginning of the list.
		while ( i >= 0 ) {
			addView( tablesToAdd.get( toAdd.get( i ) ).getTableView(), 0 );
			i--;
		}
		
		tablesMap.putAll( tablesToAdd );
		
		// Remove any existing tables that are waiting to be removed.
		existing = new ArrayList<>( tablesMap.keySet() );
		// Walk backwards so removeViewAt(i) matches the i-th key even after later entries are
		// removed. Availability is checked before removal, so a table being removed still counts.
		i = existing.size() - 1;
		boolean foundTableAvailable = false;
		while ( i >= 0 ) {
			TableListTable t = tablesMap.get( existing.get( i ) );
			if ( t.getTableInfo().isAvailable() )
				foundTableAvailable = true;
			
			if ( t.canRemove() ) {
				tablesMap.remove( existing.get( i ) );
				removeViewAt( i );
			}
			
			i-- ;
		}

		// Check if the tables are now available or are no longer available.
		if ( foundTableAvailable != tableAvailable ) {
			View textViewNoGames = getRootView().findViewById( R.id.textViewNoGamesAvailable );
			
			tableAvailable = foundTableAvailable;
			if ( noGamesAnimator != null )
				noGamesAnimator.cancel();
			
			float finalValue = tableAvailable ? 0f : 1f;
			noGamesAnimator = ObjectAnimator.ofFloat( textViewNoGames,  "alpha", textViewNoGames.getAlpha(), finalValue );
			// Duration scales with the remaining alpha distance. Fading from 0.4 to 1 takes 600
			// ms.
			noGamesAnimator.setDuration( (int)( Math.abs( finalValue - textViewNoGames.getAlpha() ) * 1000 ) );
			noGamesAnimator.setInterpolator( new LinearInterpolator() );
			noGamesAnimator.start();
		}

		// Reposition the tables unless an update is already running.
		updateTablePositionsIfNeeded();
	}
	
	// Update the table positions unless an update is already in progress.
	protected void updateTablePositionsIfNeeded(){
		if ( needsPositionUpdate && !updatingPositions )
			updateTablePositions();
	}
	
	// Calculate new placement of tables.
	protected void updateTablePositions(){
		// While updatingPositions is true, further updateTables calls only set
		// needsPositionUpdate. animationsComplete then picks them up in one more pass.
		needsPositionUpdate = false;
		updatingPositions = true;
		
		Rect visibleRect = getVisibleRect();
		
		int top = visibleRect.top;
		int bottom = visibleRect.bottom;
		// Each available table takes its height plus a margin above and below. Unavailable tables
		// keep their slot but add no space after them.
		int position = tableTopBottomMargin;
		int scrollAdjust = 0;
		
		for ( TableListTable v: tablesMap.values() ) {
			// A position of zero or less means the table was never placed. It jumps straight to
			// its slot instead of sliding.
			if ( v.getPosition() <= 0 ) {
				v.setPosition( position );
			}
			else if ( v.getPosition() < top ) {				// Finds any above the viewport, scroll them.
				// The last table found above the viewport sets the scroll shift. Tables after it
				// move by the same amount, so the visible content stays in place.
				scrollAdjust = position - v.getPosition();
				v.setPosition( position );
			}
			else if ( v.getPosition() > bottom && position > bottom ) {	// Find any below the viewport and place them just below.
				v.setPosition( position );
			}
			else if ( scrollAdjust != 0 ) {		// Shift any remaining views by the scroll adjustment.
				v.setPosition( v.getPosition() + scrollAdjust );
			}

			if ( v.getTableInfo().isAvailable() )
				position += v.getHeight() + 2 * tableTopBottomMargin;
		}

		// Resize the TableListView to the height of all the table views.
		ScrollView scrollView = getScrollView();
		// The height never drops below the current scroll bottom plus the shift, so the shifted
		// scroll position stays reachable.
		int newHeight = Math.max( position, scrollView.getScrollY() + scrollView.getHeight() + scrollAdjust );
		// ScrollView clamps scrolling to its child's height. When the list grows, the scroll waits
		// for onLayout, after the new height applies.
		if ( newHeight > tableListHeight ) {
			plannedScroll = scrollAdjust;		// Scroll during the next layout, once the new height is applied.
			setTableListHeight( newHeight );
		} else {
			plannedScroll = 0;
			scrollView.scrollBy( 0, scrollAdjust );		// If we're scrolling for an above item, do it immediately.
		}

		setupAnimations();
	}
	
	// Animate changes to table positions.
	protected void setupAnimations(){
		ArrayList<Animator> animations = new ArrayList<>();
		AccelerateDecelerateInterpolator accelerateDecelerate = new AccelerateDecelerateInterpolator();
		boolean runAnimations = false;
		int position = tableTopBottomMargin;
		
		for ( TableListTable v: tablesMap.values() ) {
			if ( !v.getTableInfo().isAvailable() )
				continue;
			
			// Such a table takes no space in this pass and forces another pass once the animations
			// end.
			if ( v.getPosition() <= 0 && v.getOpacity() == 0 ) {		// Tables not yet placed are handled on the next pass.
				needsPositionUpdate = true;
				continue;
			}
			else {
				if ( position != v.getPosition() ) {
					ObjectAnimator positionAnimator = ObjectAnimator.ofInt( v, "position", v.getPosition(), position );
					positionAnimator.setDuration( 1000 );
					positionAnimator.setInterpolator( accelerateDecelerate );
					animations.add( positionAnimator );
					runAnimations = true;
				}
			}
			
			position += v.getHeight() + 2 * tableTopBottomMargin;
		}
		
		// Animate the TableListView resize in the same manner as the table position.
		if ( position < tableListHeight ) {
			ObjectAnimator heightAnimator = ObjectAnimator.ofInt( this, "tableListHeight", tableListHeight, position );
			heightAnimator.setDuration( 1000 );
			heightAnimator.setInterpolator( accelerateDecelerate );
			animations.add( heightAnimator );
			runAnimations = true;
		}
		
		LinearInterpolator linear = new LinearInterpolator();
		for ( TableListTable v: tablesMap.values() ) {
			float finalAlpha = v.getTableInfo().isAvailable() ? 1 : 0;
			if ( finalAlpha != v.getOpacity() ) {
				ObjectAnimator opacityAnimation = ObjectAnimator.ofFloat( v, "opacity", v.getOpacity(), finalAlpha );
				opacityAnimation.setDuration( 1000 );
				opacityAnimation.setInterpolator( linear );
				animations.add( opacityAnimation );
				runAnimations = true;
			}
		}
		
		// With nothing to animate, completion runs at once, which can start a pending pass right
		// away.
		if ( runAnimations ) {
			AnimatorSet animationSet = new AnimatorSet();
			animationSet.addListener( new EndAnimatorListener( this::animationsComplete ) );
			animationSet.playTogether( animations );
			animationSet.start();
		}
		else {
			animationsComplete();
		}
	}
	
	/**
	 * Ends the in-progress state and runs any pass requested meanwhile.
	 */
	protected void animationsComplete(){
		updatingPositions = false;
		updateTablePositionsIfNeeded();
	}

	@Override
	protected void onLayout( boolean changed, int left, int top, int right, int bottom ) {
		for ( TableListTable table: tablesMap.values() ) {
			table.getTableView().layout( sidePadding, table.getPosition(),
				right - left - sidePadding, table.getPosition() + table.getHeight() );
		}
		
		// Applied here because the grown height is only in effect from this layout on.
		if ( plannedScroll != 0 ) {
			getScrollView().scrollBy( 0, plannedScroll );
			plannedScroll = 0;
		}
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
		// Height comes from tableListHeight, not from the children.
		setMeasuredDimension(
			this.resolveSize( Integer.MAX_VALUE, widthMeasureSpec ),
			this.resolveSize( tableListHeight, heightMeasureSpec )
		);

		for ( TableListTable table: tablesMap.values() ) {
			int childWidthSpec = MeasureSpec.makeMeasureSpec( getMeasuredWidth() - sidePadding * 2, MeasureSpec.EXACTLY );
			int childHeightSpec = MeasureSpec.makeMeasureSpec( table.getHeight(), MeasureSpec.EXACTLY );
			table.getTableView().measure( childWidthSpec, childHeightSpec );
		}
	}
	
	protected ScrollView getScrollView(){
		return (ScrollView)getParent();
	}
	
	protected Rect getVisibleRect(){
		ScrollView scrollView = getScrollView();
		// The parent's scroll offsets put this rectangle in this view's coordinates.
		return new Rect( scrollView.getScrollX(), scrollView.getScrollY(),
			scrollView.getScrollX() + scrollView.getWidth(), scrollView.getScrollY() + scrollView.getHeight() );
	}

	public int getTableListHeight(){
		return tableListHeight;
	}
	
	public void setTableListHeight( int h ){
		tableListHeight = h;
		// The ScrollView must re-measure so onMeasure sees the new height.
		getScrollView().requestLayout();
	}
}
