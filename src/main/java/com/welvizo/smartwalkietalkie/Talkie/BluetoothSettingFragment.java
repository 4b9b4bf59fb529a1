/*
 * Builds a picker dialog over the phone's bonded Bluetooth devices. onCreateView fills the devices
 * field from the default adapter and shows one label per device in the same order. A tapped list
 * position therefore indexes straight back into devices, and the chosen device is handed to the
 * shared SppClient instance. The early returns leave the list without an adapter, so only the
 * message and the close button remain active.
 */
package com.welvizo.smartwalkietalkie.Talkie;

import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvizo.smartwalkietalkie.Bluetooth.SppClient;
import com.welvizo.smartwalkietalkie.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the bonded Bluetooth devices; choosing one starts the SPP client on it and dismisses.
 * With Bluetooth absent or off, or no bonded device, a text says so instead of the list.
 */
public class BluetoothSettingFragment extends DialogFragment implements View.OnClickListener {

    public static final String TAG = "BluetoothSettingFragment";

    /**
     * Keeps the devices in list order; it has to stay in step with the label list built from it,
     * or a click position would pick the wrong device.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();

    public static BluetoothSettingFragment newInstance() {
        BluetoothSettingFragment fragment = new BluetoothSettingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set in onCreate, before the dialog is built, so the title bar is left off and the Holo
        // dialog theme applies.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_bluetooth_setting, container, false);

        view.findViewById(R.id.btsCloseBt).setOnClickListener(this);
        TextView messageTv = (TextView) view.findViewById(R.id.btsMessageTv);
        ListView listView = (ListView) view.findViewById(R.id.btsListview);

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter means the phone has no Bluetooth; that case and a disabled adapter show
        // the same message.
        if (btAdapter == null || !btAdapter.isEnabled()) {
            messageTv.setText("블루투스가 꺼져 있습니다.");
            return view;
        }

        // Cleared first, so that a second onCreateView on the same fragment does not append the
        // devices again.
        devices.clear();
        devices.addAll(btAdapter.getBondedDevices());
        if (devices.isEmpty()) {
            messageTv.setText("연결된 블루투스 기기가 없습니다.");
            return view;
        }

        List<String> names = new ArrayList<>();
        for (BluetoothDevice dev : devices)
            names.add(dev.getName() + " (" + dev.getAddress() + ")");

        messageTv.setText("사용할 블루투스 기기를 선택하세요.");
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The SPP connection is started before dismiss, and the dialog closes without
                // waiting for any result.
                SppClient.sppInstance().startSppSocket(devices.get(position));
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btsCloseBt:
                dismiss();
                break;
            default:
                break;
        }
    }
}
