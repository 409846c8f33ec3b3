/*
 * Supplies list rows for Bluetooth devices. The caller hands in a device list through
 * updateDataSource, and getView turns each device into a row showing its name plus an icon and a
 * remark that depend on whether the device is bonded. Rows are recycled by keeping a view holder
 * as the row view's tag, so the child views are looked up only once per inflated row.
 */
package app.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvebex.fwyzl.saas.R;

import java.util.ArrayList;

public class BluetoothDeviceAdapter extends BaseAdapter {
	
	/**
	 * Stays null until updateDataSource is called. getCount treats null as an empty list, but
	 * getItem and getView read it directly.
	 */
	private ArrayList devices;
	private Context context;

	public BluetoothDeviceAdapter(Context context) {
		super();
		this.context = context;
	}
	
	@Override
    public int getCount() {
        if (this.devices == null)
            return 0;
        return devices.size();
    }
	
	@Override
    public Object getItem(int position) {
        return devices.get(position);
    }
	
	@Override
    public long getItemId(int position) {
        return position;
    }
	
	static class BluetoothDeviceHolder {
	    LinearLayout cellLayout;
	    ImageView iconView;
	    TextView nameView;
	    TextView remarkView;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BluetoothDeviceHolder holder = null;
        BluetoothDevice curr = (BluetoothDevice) devices.get(position);

        // A new row is inflated only when no recycled view is passed in. The holder stored as its
        // tag lets later reuses skip the findViewById lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.bluetooth_device_list_cell, parent, false);
            holder = new BluetoothDeviceHolder();
            holder.cellLayout = (LinearLayout) convertView
                    .findViewById(R.id.bluetoothListCell);
            holder.iconView = (ImageView) convertView.findViewById(R.id.itemIcon);
            holder.nameView = (TextView) convertView.findViewById(R.id.itemName);
            holder.remarkView = (TextView) convertView.findViewById(R.id.itemRemark);
            convertView.setTag(holder);
        } else {
            holder = (BluetoothDeviceHolder) convertView.getTag();
        }
        holder.nameView.setText(curr.getName());
        // Only BOND_BONDED gets the blue icon and the bound remark. Every other bond state,
        // including bonding in progress, falls through to the gray branch.
        if (curr.getBondState() == BluetoothDevice.BOND_BONDED) {
        	holder.iconView.setImageResource(R.drawable.bluetooth_blue);
        	holder.remarkView.setText(R.string.binded);
        } else {
        	holder.iconView.setImageResource(R.drawable.bluetooth_gray);
        	holder.remarkView.setText(R.string.not_binded);
        }
        return convertView;
    }
	
    /**
     * Stores the caller's list reference as given. It does not call notifyDataSetChanged, so the
     * list redraws only when the caller triggers it.
     */
    public void updateDataSource(ArrayList<BluetoothDevice> devices) {
        this.devices = devices;
    }

}
