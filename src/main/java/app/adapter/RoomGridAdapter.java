/*
 * Shows rooms in a 2-row by 4-column grid per page, with rooms numbered down each column from left
 * to right. updateDataSource pads the room list with blank rooms up to a whole number of pages. It
 * then builds slotOrder, which maps each adapter position to the index of the room shown there,
 * and onBindViewHolder reads through that map. Cells whose room number equals the selected one are
 * highlighted. Tapping a cell reports the number text shown in it.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telvebex.fwyzl.saas.R;

import java.util.List;

import entity.RoomInfo;
import util.StringUtils;

public class RoomGridAdapter extends RecyclerView.Adapter<RoomGridAdapter.RoomCellHolder> {
    private Context context;

    private List<RoomInfo> roomList;
    /**
     * slotOrder[adapterPosition] is the roomList index to show there; its length equals the padded
     * list's size.
     */
    private int[] slotOrder;
    private RoomSelectListener listener;
    private String selectedRoomNo;

    public RoomGridAdapter(Context context, RoomSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * 未满一页时， 需要默认填充的格子数
     * @param cellCount 列表项目数
     * @param maxRow 行数
     * @param maxCol 列数
     * @return 需要填充的格子数
     */
    private int calcPadding(int cellCount, int maxRow, int maxCol) {
        // Example with 2 rows, 4 columns and 11 rooms: p = 8, 11 % 8 = 3, pages = 2, padding = 16
        // - 11 = 5. With 0 rooms, 0 % 8 == 0, so no padding is added.
        int p = maxRow * maxCol;
        if (cellCount % p == 0) {
            return 0;
        }
        int pages = cellCount / p + 1;
        int mod = pages * p - cellCount;
        return mod;
    }

    /**
     * Build the correct item order for grid layout.
     * e.g.  If we expect 4 columns, and 2 rows
     *    0   1   2   3
     *    4   5   6   7
     * From the UI grid (4 columns, 2 rows), the index is like below
     *      0   2   4   6
     *      1   3   5   7
     * @param cellCount 列表项目数
     * @param maxRow 行数
     * @param maxCol 列数
     * @return 网格布局的item索引数列
     */
    private int[] buildGridOrder(int cellCount, int maxRow, int maxCol) {
        int[] ordered = new int[cellCount];
        int p = maxRow * maxCol;
        // Pages are rounded up, but with padded input cellCount is already a multiple of p.
        int pages = cellCount % p == 0 ? cellCount / p : (cellCount / p + 1);
        for (int page = 0; page < pages; page++) {
            int start = page * maxRow * maxCol;
            int d = start;
            // a holds this page's indices row by row, starting at the page's first index.
            int[][] a = new int[maxRow][maxCol];
            for (int i = 0; i < a.length; i++) {
                for (int j = 0; j < a[0].length; j++) {
                    a[i][j] = d;
                    d++;
                }
            }
            // b is the transpose of a, so reading b row by row walks a column by column.
            int[][] b = new int[a[0].length][a.length];
            for (int i = 0; i < a.length; i++) {
                for (int j = 0; j < a[i].length; j++) {
                    b[j][i] = a[i][j];
                }
            }
            for (int i = 0; i < b.length; i++) {
                for (int j = 0; j < b[i].length; j++) {
                     // Fills exactly p entries of ordered per page, so cellCount must be a
                     // multiple of p, which the padding in updateDataSource ensures. Page 0 with
                     // 2x4 gives 0,4,1,5,2,6,3,7.
                     ordered[start] = b[i][j];
                     start++;
                }
            }
         }

        return ordered;
    }

    static class RoomCellHolder extends RecyclerView.ViewHolder {
        LinearLayout cellLayout;
        TextView roomNoText;
        TextView roomNameText;

        public RoomCellHolder(@NonNull View itemView, RoomSelectListener listener) {
            super(itemView);
            cellLayout = itemView.findViewById(R.id.roomCell);
            roomNoText = itemView.findViewById(R.id.roomNo);
            roomNameText = itemView.findViewById(R.id.roomName);

            cellLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the displayed number text, so a padding cell reports an empty
                    // string.
                    listener.onRoomSelected(roomNoText.getText().toString());
                }
            });
        }
    }

    public interface RoomSelectListener {
        void onRoomSelected(String roomNo);
    }

    @Override
    public int getItemCount() {
        return roomList == null ? 0 : roomList.size();
    }

    /**
     * Blank rooms are appended to src itself, so src must be non-null and modifiable. The caller's
     * list grows, and that same list is returned. Unlike the other setters here, this one calls
     * notifyDataSetChanged.
     */
    public List<RoomInfo> updateDataSource(List<RoomInfo> src) {
        List<RoomInfo> lst = src;
        final int rows = 2;
        final int cols = 4;

        // For example, 5 rooms get 3 blanks, giving 8 entries and one full page.
        int padding = calcPadding(src.size(), rows, cols);
        for (int i = 0; i < padding; i++) {
            RoomInfo room = new RoomInfo();
            room.setNo(StringUtils.emptyString());
            room.setName(StringUtils.emptyString());
            src.add(room);
        }

       // Built after padding, so the order covers every slot including the blanks.
       int[] buffer = buildGridOrder(src.size(), rows, cols);

        this.roomList = lst;
        this.slotOrder = buffer;
        this.notifyDataSetChanged();
        return lst;
    }

    /**
     * Only stores the number; no redraw is triggered.
     */
    public void updateSelectedRoomNo(String roomNo) {
        this.selectedRoomNo = roomNo;
    }

    @Override
    public void onBindViewHolder(@NonNull RoomCellHolder holder, int position) {
        int pos = holder.getAbsoluteAdapterPosition();
        // Maps the position through slotOrder; with 2x4 pages, position 1 shows roomList[4].
        int dataIndex = slotOrder[pos];
        RoomInfo room = roomList.get(dataIndex);

        // Padding rooms have empty numbers, so they are highlighted only if the selection is also
        // empty.
        if (selectedRoomNo != null && selectedRoomNo.equals(room.getNo())) {
            holder.cellLayout.setBackgroundResource(R.drawable.room_grid_border_hl);
        }
        else {
            holder.cellLayout.setBackgroundResource(R.drawable.room_grid_border_nor);
        }
        holder.roomNoText.setText(room.getNo());
        holder.roomNameText.setText(room.getName());
    }

    @NonNull
    @Override
    public RoomCellHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.room_info_gridcell, parent, false);
        RoomCellHolder holder = new RoomCellHolder(view, listener);
        ViewGroup.LayoutParams params = holder.cellLayout.getLayoutParams();
        // The width is a quarter of the parent's, matching cols = 4 in updateDataSource.
        params.width = parent.getWidth() / 4; //设置宽度
        holder.cellLayout.setLayoutParams(params);

        return holder;
    }
}
