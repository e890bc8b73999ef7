/*
 * Handles swipe-to-delete for the alarm list: a collapsed alarm row can be swiped toward the
 * start, and a coloured strip with a delete icon is painted behind it as it slides. The class is
 * abstract, so subclasses supply onSwiped to do the removal. Every holder is treated as
 * AlarmListFragment.AlarmItemViewHolder. Its expanded state blocks movement and its type picks the
 * strip colour. Its onItemSelected and onItemClear hooks are called when a touch interaction
 * starts and ends.
 */
package app.alarmclock.wakeup.activities.alarmlist

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.ColorDrawable
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.ItemTouchHelper
import app.alarmclock.wakeup.R

abstract class SwipeDeleteCallback(context: Context) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

    /**
     * The constructor throws if the delete drawable cannot be loaded, since its size is read with
     * a non-null assertion.
     */
    private val deleteIcon = ContextCompat.getDrawable(context, R.drawable.ic_delete)
    private val deleteIconWidth = deleteIcon!!.intrinsicWidth
    private val deleteIconHeight = deleteIcon!!.intrinsicHeight
    private val background = ColorDrawable()
    private val deleteColor = Color.parseColor("#f44336")
    private val nightColor = ContextCompat.getColor(context, R.color.night_color)
    private val dayColor = ContextCompat.getColor(context, R.color.day_color)
    /**
     * CLEAR mode turns drawn pixels fully transparent instead of painting a colour.
     */
    private val clearPaint = Paint().apply { xfermode = (PorterDuffXfermode(PorterDuff.Mode.CLEAR)) }

    override fun isItemViewSwipeEnabled() = true

    override fun isLongPressDragEnabled() = true

    override fun getMovementFlags(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?): Int {
        // Every holder is assumed to be an AlarmItemViewHolder; any other type throws here.
        val alarmItemVH = viewHolder as AlarmListFragment.AlarmItemViewHolder
        // Expanded rows return 0, so they cannot be dragged or swiped. Collapsed rows may be
        // dragged up or down and swiped toward START, which is left in left-to-right layouts.
        return if (alarmItemVH.isExpanded()) 0
        else ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.START)
    }

    /**
     * Returning false means a drag never reorders items in the adapter.
     */
    override fun onMove(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?, target: RecyclerView.ViewHolder?) = false

    override fun onChildDraw(c: Canvas?, recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder,
                             dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        val itemView = viewHolder.itemView
        val itemHeight = itemView.bottom - itemView.top

        // draw the delete background only while the item is moved or active
        if (dX != 0f || isCurrentlyActive) {
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                val alarmItemVH = viewHolder as AlarmListFragment.AlarmItemViewHolder
                // Type 0 uses the night colour, type 1 the day colour, and any other type the red
                // delete colour.
                val color = when (alarmItemVH.getType()) {
                    0 -> nightColor
                    1 -> dayColor
                    else -> deleteColor
                }
                background.color = color
                // dX is negative while swiping left. For example, with right 1080 and dX -300, the
                // strip covers 780 to 1080, the area the row has uncovered.
                background.setBounds(
                        dX.toInt() + itemView.right,
                        itemView.top,
                        itemView.right,
                        itemView.bottom)
                background.draw(c)
            }


            // Draw delete icon over the background
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                val deleteIconTop = itemView.top + (itemHeight - deleteIconHeight) / 2
                // The vertical gap is reused as the right margin. For example, with a row height
                // of 200 and an icon height of 48, the gap is 76, so the icon spans right-124 to
                // right-76.
                val deleteIconMargin = (itemHeight - deleteIconHeight) / 2
                val deleteIconLeft = itemView.right - deleteIconMargin - deleteIconWidth
                val deleteIconRight = itemView.right - deleteIconMargin
                val deleteIconBottom = deleteIconTop + deleteIconHeight

                deleteIcon?.setBounds(deleteIconLeft, deleteIconTop, deleteIconRight, deleteIconBottom)
                deleteIcon?.draw(c)
            }
        } else {
            drawClearRect(c, itemView.right + dX, itemView.top + dY, itemView.right.toFloat(), itemView.bottom + dY)
        }

        // The super call offsets the row by dX after the strip is painted, so the row is drawn
        // over the background.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }

    private fun drawClearRect(c: Canvas?, left: Float, top: Float, right: Float, bottom: Float) {
        c?.drawRect(left, top, right, bottom, clearPaint)
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        // IDLE is skipped because the holder passed with that state is null when an interaction
        // ends.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder is AlarmListFragment.AlarmItemViewHolder) viewHolder.onItemSelected()

        super.onSelectedChanged(viewHolder, actionState)
    }

    override fun clearView(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder) {
        // clearView runs once the interaction and its animation finish; onItemClear undoes what
        // onItemSelected set up.
        super.clearView(recyclerView, viewHolder)

        if (viewHolder is AlarmListFragment.AlarmItemViewHolder) {
            viewHolder.onItemClear()
        }
    }

}
