// Stand-in for the Pixelworks Iris display chip's HIDL service (vendor HAL of Qualcomm phones; no
// registry serves it). The chip is not rebuilt: each configuration it is sent is logged under the
// tag "IIris" and accepted.
package vendor.pixelworks.hardware.display.V1_0;

import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

public interface IIris {

    int irisConfigureSet(int type, ArrayList<Integer> values) throws RemoteException;

    static IIris getService() throws RemoteException {
        return new IIris() {
            @Override
            public int irisConfigureSet(int type, ArrayList<Integer> values) {
                Log.i("IIris", "irisConfigureSet " + type + " " + values);
                return 0;
            }
        };
    }
}
