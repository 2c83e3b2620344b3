/*
 * Grid layout manager that, in landscape, replaces its starting column count with the count whose
 * column width comes closest to ScreenUtils' comfortable width divided by the starting count. If
 * the RecyclerView has not been measured yet, it keeps the starting count and registers a one-shot
 * global layout listener that recomputes after layout. The view is held through a weak reference
 * that is set on attach and cleared on detach.
 */
package com.bramero.blackpink_all_songs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
	/**
	 * Kept equal to the span count by setSpanCount.
	 */
	protected int columnCount;
	/**
	 * Every recomputation starts from this value.
	 */
	protected final int initialColumnCount;
	/**
	 * Weak so the manager does not keep the view alive. It is empty before attach and after
	 * detach, and then computeSpanCount returns its argument unchanged.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef;

	/////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////

	public ColumnGridLayoutManager(Context context, int columnCount)
	{
		super( context, columnCount );
		this.initialColumnCount = columnCount;
		this.recyclerViewRef = new WeakReference<>( null );
	}

	/////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////

	protected final int computeSpanCount(int columnCount)
	{
		final RecyclerView recyclerView = recyclerViewRef.get();
		if ( recyclerView == null )
		{
			return columnCount;
		}

		// Width is 0 before the first layout pass; the listener recomputes once the real width is
		// known.
		if ( recyclerView.getWidth() == 0 )
		{
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener( new ColumnLayoutListener( recyclerView ) );
			return columnCount;
		}

		Context context = recyclerView.getContext();

		if ( ScreenUtils.isLandscape( context ) )
		{
			int width = recyclerView.getWidth();
			// Example: comfortable width 1200 and columnCount 2 give a target of 600. For width
			// 1920, 2 columns give 960 (difference 360), 3 give 640 (40), 4 give 480 (120, worse),
			// so the loop stops and picks 3. Counts from columnCount to columnCount + 8 are tried.
			int mostComfortableColumnWidth = ScreenUtils.getComfortableWidth( context ) / columnCount;
			final int rangeLow = columnCount;
			final int rangeHigh = columnCount + 9;

			int optimalColumnCount = rangeLow;
			int previousColumnFitDifference = Integer.MAX_VALUE;
			int columnFitDifference = Integer.MAX_VALUE;

			// Pick the column count whose column width comes closest to the comfortable width.
			for ( int col = rangeLow; col < rangeHigh; col++ )
			{
				columnFitDifference = Math.abs( ( width / col ) - mostComfortableColumnWidth );

				// An equal difference neither replaces the best count nor stops the search.
				if ( columnFitDifference < previousColumnFitDifference )
				{
					previousColumnFitDifference = columnFitDifference;
					optimalColumnCount = col;
				}
				else if ( columnFitDifference > previousColumnFitDifference )
				{
					break;
				}
			}
			// Callers pass initialColumnCount, so every search starts from the count the manager
			// was built with, not from the stored result.
			columnCount = optimalColumnCount;
		}

		// In portrait the starting count comes back unchanged.
		return columnCount;

	} // computeSpanCount()

	/////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView)
	{
		super.onAttachedToWindow( recyclerView );
		this.recyclerViewRef = new WeakReference<>( recyclerView );
		// Recomputed on each attach, so re-attaching after a rotation picks a count for the new
		// orientation.
		setSpanCount( computeSpanCount(initialColumnCount));
	}

	/////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow( recyclerView, recycler );
		this.recyclerViewRef = new WeakReference<>( null );
	}

	/////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////

	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		this.columnCount = spanCount;
	}

	/////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////

	protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;

		public ColumnLayoutListener(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}

		@Override
		@SuppressWarnings("deprecation")
		public final void onGlobalLayout()
		{
			// The listener removes itself first so it fires only once, then sets the span on the
			// view's current layout manager.
			final RecyclerView recyclerView = this.recyclerView;
			if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
			{
				// removeGlobalOnLayoutListener is the older name of the same call on platforms
				// before Jelly Bean.
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else
			{
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			((GridLayoutManager)this.recyclerView.getLayoutManager()).setSpanCount(
				computeSpanCount(initialColumnCount));
		}
	}

	/////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////

}
