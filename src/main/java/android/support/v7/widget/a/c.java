package android.support.v7.widget.a;

import android.graphics.Canvas;
import android.support.v4.g.r;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Item-touch view helpers: a base that moves the dragged view by translation, and a subclass that
 * also lifts it above its siblings.
 */
class c {
  static class a_2 extends b {
    // Highest elevation among the other children of the list
    private float a(RecyclerView recyclerview, View itemView)
    {
      int childCount = recyclerview.getChildCount();
      float max = 0.0F;
      for (int i = 0; i < childCount; i++) {
        View child = recyclerview.getChildAt(i);
        if (child != itemView)
        {

          float elevation = r.n(child);
          if (elevation > max) {
            max = elevation;
          }
        }
      }
      return max;
    }

    @Override
    public void a(Canvas c, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive)
    {
      if (isCurrentlyActive)
      {
        // The tag holds the elevation from before the drag; it is set only once, so later frames
        // keep the first value and do not stack lifts.
        Object originalElevation = view.getTag(android.support.v7.d.a_2.b.item_touch_helper_previous_elevation);
        if (originalElevation == null) {
          originalElevation = Float.valueOf(r.n(view));
          // One more than the highest sibling keeps the dragged item drawn on top, e.g. siblings
          // at 2 and 4 give 5.
          float newElevation = 1.0F + a(recyclerView, view);
          r.k(view, newElevation);
          view.setTag(android.support.v7.d.a_2.b.item_touch_helper_previous_elevation, originalElevation);
        }
      }
      // Translation is applied on every frame, whether or not the view is active.
      super.a(c, recyclerView, view, dX, dY, actionState, isCurrentlyActive);
    }

    public void a(View view) {
      // Puts back the saved elevation, then clears the tag so the next drag saves a fresh value.
      Object tag = view.getTag(android.support.v7.d.a_2.b.item_touch_helper_previous_elevation);
      if ((tag != null) &&
        ((tag instanceof Float)))
      {
        r.k(view, ((Float)tag).floatValue());
      }
      view.setTag(android.support.v7.d.a_2.b.item_touch_helper_previous_elevation, null);
      super.a(view);
    }
  }

  static class b
    implements android.support.v7.widget.a.b
  {
    /**
     * Moves the view by the drag offsets; no drawing happens on the canvas.
     */
    public void a(Canvas c, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive)
    {
      view.setTranslationX(dX);
      view.setTranslationY(dY);
    }

    public void b(Canvas c, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {}

    public void a(View view)
    {
      view.setTranslationX(0.0F);
      view.setTranslationY(0.0F);
    }

    public void b(View view) {}
  }
}
