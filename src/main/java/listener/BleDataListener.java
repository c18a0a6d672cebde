package listener;

import java.util.ArrayList;

/**
 * The keys pressed in test mode, from BleManager.
 */
public interface BleDataListener {

    void onKeyTestData(ArrayList<Integer> defaultKeyList);

    void onKeyTestEmpty();
}
