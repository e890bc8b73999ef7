/*
 * Moves a dragged or swiped list item by setting its view's translation to the gesture offset, and
 * puts the offset back to zero when the gesture ends. ElevationImpl adds a lift effect on top of
 * this. The first time onDraw runs with an active gesture, it saves the view's elevation in a view
 * tag and raises the view above its siblings. clearView then restores the saved elevation and
 * empties the tag before BaseImpl resets the translation. The empty tag lets the next gesture save
 * a fresh value. onDrawOver and onSelected do nothing.
 */
package android.support.v7.widget.helper;

import android.graphics.Canvas;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

class ItemTouchUIUtilImpl {
  static class ElevationImpl extends BaseImpl {
    // Highest elevation among the other children of the list
    private float a(RecyclerView recyclerview, View itemView)
    {
      int childCount = recyclerview.getChildCount();
      // Starting at zero means a list with no other children, or only children at or below zero,
      // yields 0.
      float max = 0.0F;
      for (int i = 0; i < childCount; i++) {
        View child = recyclerview.getChildAt(i);
        if (child != itemView)
        {

          float elevation = ViewCompat.getElevation(child);
          if (elevation > max) {
            max = elevation;
          }
        }
      }
      return max;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive)
    {
      if (isCurrentlyActive)
      {
        Object originalElevation = view.getTag(androidx.recyclerview.R.id.item_touch_helper_previous_elevation);
        // The tag is filled only once per gesture, so later frames keep the first saved elevation
        // instead of saving the raised one.
        if (originalElevation == null) {
          originalElevation = Float.valueOf(ViewCompat.getElevation(view));
          // One above the highest sibling, so siblings at 2 and 4 lift the dragged view to 5.
          float newElevation = 1.0F + a(recyclerView, view);
          ViewCompat.setElevation(view, newElevation);
          view.setTag(androidx.recyclerview.R.id.item_touch_helper_previous_elevation, originalElevation);
        }
      }
      super.onDraw(c, recyclerView, view, dX, dY, actionState, isCurrentlyActive);
    }

    public void clearView(View view) {
      Object tag = view.getTag(androidx.recyclerview.R.id.item_touch_helper_previous_elevation);
      if ((tag != null) &&
        ((tag instanceof Float)))
      {
        ViewCompat.setElevation(view, ((Float)tag).floatValue());
      }
      // Emptying the tag lets the next gesture save the view's elevation again.
      view.setTag(androidx.recyclerview.R.id.item_touch_helper_previous_elevation, null);
      super.clearView(view);
    }
  }

  static class BaseImpl
    implements androidx.recyclerview.widget.ItemTouchUIUtil
  {
    public void onDraw(Canvas c, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive)
    {
      view.setTranslationX(dX);
      view.setTranslationY(dY);
    }

    public void onDrawOver(Canvas c, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {}

    public void clearView(View view)
    {
      view.setTranslationX(0.0F);
      view.setTranslationY(0.0F);
    }

    public void onSelected(View view) {}
  }
}
