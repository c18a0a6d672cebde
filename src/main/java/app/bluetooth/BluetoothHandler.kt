/*
 * Bridges a channel of named method calls to a shared BLE controller. It scans for a device by
 * name, connects through RemoteController, and relays device reads, writes and OTA steps. Each
 * incoming call's result is stored, and most are answered later, when one of the listener
 * callbacks registered with BleManagerHolder in init calls replyResult, so only the most recently
 * stored result can be answered. Battery-level requests keep their own result, which onElectricity
 * answers. Unsolicited updates such as connection state, OTA progress and key test data go out as
 * event maps through the sink stored by the event channel handler, and both replies and events are
 * posted to the main looper.
 */
package app.bluetooth

import a7.d_2
import a7.k_2
import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.telemetry.BleManagerHolder
import app.telemetry.RemoteController
import com.example.pxngamehall.MainActivity
import listener.BleConnectListener
import listener.BleDataListener
import listener.BleDeviceListener
import listener.BleInfoListener
import listener.BleOtaListener
import listener.BleScanListener
import listener.BleStatusListener
import ota.OtaManager
import ota.OtaResult
import ota.OtaTaskImpl

/**
 * Whenever a scan lacks permissions, context is cast to MainActivity to request them, so it must
 * be that activity. That activity also has to forward onRequestPermissionsResult for the scan to
 * continue.
 */
class BluetoothHandler(
    private val context: Context,
    private val methodChannel: k_2,
    private val eventChannel: d_2
) : BleStatusListener, BleDeviceListener, BleInfoListener, BleConnectListener,BleOtaListener ,BleDataListener, BleScanListener ,
    OtaManager.OtaCallback {

    private lateinit var bluetoothAdapter: BluetoothAdapter
    private lateinit var bluetoothLeScanner: BluetoothLeScanner

    /**
     * Set by scanCallback to the matched device and read by startOta; it stays null until a scan
     * has matched a name.
     */
    private var device: BluetoothDevice? = null

    /**
     * Replaced by each startScan call; scan results are matched against these fragments, ignoring
     * case.
     */
    private var bleNameList: List<String>? = null

    /**
     * Set and cleared by the event channel handler; events posted while it is null are dropped.
     */
    private var eventSink: d_2.b_2? = null

    /**
     * Assigned only in startOta, so setOtaData, startOTA and release must follow a successful
     * initOtaManager, or the lateinit access throws.
     */
    private lateinit var otaManager: OtaManager

    // Result of the latest method call; answered once by replyResult
    private var pendingResult: k_2.d_2? = null

    // "getElectricity" is answered separately, by onElectricity
    private var electricityResult: k_2.d_2? = null

    init {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bluetoothManager.adapter
        bluetoothLeScanner = bluetoothAdapter.bluetoothLeScanner
        BleManagerHolder.manager().addDataListener(this)
        BleManagerHolder.manager().addStatusListener(this)
        BleManagerHolder.manager().addInfoListener(this)
        BleManagerHolder.manager().addConnectListener(this)
        BleManagerHolder.manager().addOtaListener(this)
        BleManagerHolder.manager().addDeviceListener(this)
        BleManagerHolder.manager().addScanListener(this)
        // Every call first takes a result slot, replacing any earlier unanswered result of the
        // same kind. Branches that trigger a device request leave the result pending for the
        // matching listener callback to answer.
        methodChannel.e { call, result ->
            if(call.a == "getElectricity"){
                electricityResult = result
            }else{
                pendingResult = result
            }
            if (call.a == "startScan") {
                bleNameList = call.a<List<String>>("bleNameList")
                if(bleNameList != null) {
                    checkPermissionAndScan()
                } else {
                    // Without a name list there is nothing to match, so the call fails at once
                    // with false.
                    replyResult(false)
                }
            }else if(call.a == "initOtaManager") {
                startOta()
            } else if (call.a == "setOtaData"){
                // The call's b value must be a ByteArray, otherwise the cast throws.
                val data = call.b as ByteArray
                otaManager.setData(data)
            } else if (call.a == "startOTA") {
                otaManager.start()
            } else if (call.a == "release") {
                otaManager.release()
            } else if (call.a == "stopScan"){
                stopScan()
                replyResult(true)
            }
            else if (call.a == "readDeviceInfo") {
                RemoteController.getInstance().requestDeviceInfo()
            }
            else if (call.a == "getElectricity") {
                // The answer to this call arrives through onElectricity into electricityResult,
                // not through replyResult.
                RemoteController.getInstance().startHeartbeat()
            }
            else if (call.a == "getMotor") {
                RemoteController.getInstance().readMotorData()
            }
            else if (call.a == "getHandle") {
                RemoteController.getInstance().readRockerData()
            }
            else if (call.a == "readDeviceBeforeKeyChangeList") {
                RemoteController.getInstance().readBeforeKeyChangeList()
            }
            else if (call.a == "readDeviceAfterKeyChangeList") {
                RemoteController.getInstance().readAfterKeyChangeList()
            }
            else if (call.a == "writeDeviceKeyChangeData") {
                val beforeKeyList = call.a<ArrayList<Int>>("before")
                val afterKeyList = call.a<ArrayList<Int>>("after")
                // If either list is missing, nothing is written and the stored result stays
                // pending until some later callback replies.
                if (beforeKeyList != null && afterKeyList != null) {
                    RemoteController.getInstance().writeKeyChangeData(beforeKeyList, afterKeyList)
                }
            }
            else if (call.a == "readDeviceSupportTurboList") {
                RemoteController.getInstance().readSupportTurboList()
            }
            else if (call.a == "readDeviceTurboData") {
                RemoteController.getInstance().readTurboData()
            }
            else if (call.a == "writeDeviceTurboData") {
                val turboStateList = call.a<ArrayList<Int>>("turboStateList")
                val autoStateList = call.a<ArrayList<Int>>("autoStateList")
                val turboSpeed = call.a<Int>("turboSpeed")
                if (turboStateList != null && autoStateList != null && turboSpeed != null) {
                    RemoteController.getInstance().writeTurboData(turboStateList, autoStateList, turboSpeed)
                }
            }
            else if (call.a == "writeDeviceMotorData") {
                val motorData = call.a<String>("motorData")
                if (motorData != null) {
                    RemoteController.getInstance().sendMotorConfig(motorData)
                }
            }
            else if (call.a == "readDeviceTriggerData") {
                RemoteController.getInstance().readTriggerData()
            }
            else if (call.a == "writeDeviceTriggerData") {
                val triggerData = call.a<String>("triggerData")
                if (triggerData != null) {
                    RemoteController.getInstance().sendTriggerConfig(triggerData)
                }
            }
            else if (call.a == "readDeviceRockerData") {
                RemoteController.getInstance().readRockerData()
            }
            else if (call.a == "writeDeviceRockerData") {
                val rockerData = call.a<String>("rockerData")
                if (rockerData != null) {
                    RemoteController.getInstance().sendRockerConfig(rockerData)
                }
            }
            else if (call.a == "readDeviceSupportMacroList") {
                RemoteController.getInstance().readSupportMacroList()
            }
            else if (call.a == "readDeviceMacroData") {
                val macroIndex = call.a<Int>("macroIndex")
                if (macroIndex != null) {
                    RemoteController.getInstance().readMacroData(macroIndex)
                }
            }
            else if (call.a == "writeDeviceMacroData") {
                val macroData = call.a<String>("macroData")
                if (macroData != null) {
                    RemoteController.getInstance().sendMacroData(macroData)
                }
            }
            else if (call.a == "enterCKDeviceTestMode") {
                // The four test- and operation-mode calls reply true right away instead of waiting
                // for a device callback.
                RemoteController.getInstance().setRunState(0)
                replyResult(true)
            }
            else if (call.a == "exitCKDeviceTestMode") {
                RemoteController.getInstance().finishSession()
                replyResult(true)
            }
            else if (call.a == "enterCKDeviceOperationMode") {
                RemoteController.getInstance().startHeartbeat()
                replyResult(true)
            }
            else if (call.a == "exitCKDeviceOperationMode") {
                RemoteController.getInstance().stopHeartbeat()
                replyResult(true)
            }
            else if (call.a == "writeCKDeviceResetFactory") {
                RemoteController.getInstance().resetFactory()
            }
            else {
                // Clearing the slot first keeps later device callbacks from also answering this
                // unmatched call.
                pendingResult = null
                result.c()
            }
        }
        // The object's a stores the sink it is given and b clears it, so events sent before a or
        // after b are dropped.
        eventChannel.d(object : d_2.d_3 {
            override fun a(arguments: Any?, events: d_2.b_2?) {
                eventSink = events
            }

            override fun b(arguments: Any?) {
                eventSink = null
            }
        })
    }


    override fun onDeviceDisconnected(device: BluetoothDevice?) {
        Log.d("Test", "======设备连接断开")
        // A disconnect answers no pending call; it only emits a connectionState event with false.
        sendConnectionState(false)
    }

    override fun onDeviceVersion(version: String?) {
        replyResult(version ?: false)
    }

    override fun onDeviceConnected(device: BluetoothDevice?) {
        // After a matching scan, the pending call is the startScan call, so a successful
        // connection answers it with true and also emits a connection event.
        replyResult(true)
        sendConnectionState(true)
    }

    override fun onDeviceConnectTimeout(device: BluetoothDevice?) {
        Log.d("Test", "======设备连接超时")
        replyResult(false)
    }

    override fun onDeviceInfo(modelKey: String?, modelName: String?, version: String?, currentMode: Int) {
        Log.d("Test", "======接收到设备信息：" + modelKey + "," + modelName + "," + version + "," + currentMode)
        // version is asserted non-null, so a null version throws and the call gets no reply.
        // Otherwise the reply is a map such as mode 2 with version "1.0".
        replyResult(mapOf("mode" to currentMode, "version" to version!!))
    }

    override fun onElectricityString(electricity: String?) {
        replyResult(electricity ?: false)
    }

    override fun onElectricity(electricity: Int) {
        Log.d("Test", "======接收到设备电量：" + electricity)
        // Answers only a pending getElectricity call; reports that arrive with no request pending
        // are dropped. Unlike replyResult, this answers on the calling thread.
        electricityResult?.a(electricity)
        electricityResult = null

    }

    override fun onConnectedAck() {
        replyResult(true)
    }

    override fun onOtaReady() {
        replyResult(true)
    }

    override fun onOtaResult(result: OtaResult?) {
        // The event name and map key are empty strings, and result is asserted non-null.
        sendEvent("", mapOf("" to result!!.payload()))
    }

    override fun onOtaProgress(percent: Int) {
        sendEvent("onOtaProgress", mapOf("onOtaProgress" to percent))
    }

    override fun onOtaContinue() {
        sendEvent("onOtaContinue", mapOf("onOtaContinue" to "onOtaContinue"))
    }

    override fun onOtaAllFinish() {
        sendEvent("onOtaAllFinish", mapOf("onOtaAllFinish" to "onOtaAllFinish"))
    }

    override fun onOtaStage(stage: Int) {

    }

    override fun onOtaPacketIndex(index: Int) {
        replyResult(index)
    }

    override fun onNoOp() {

    }

    override fun onFlagChanged(flag: Boolean) {

    }

    override fun onStateChanged(flag: Boolean) {

    }

    override fun onEnabledChanged(flag: Boolean) {

    }

    override fun onTurboData(
        turboStateList: ArrayList<Int>?,
        autoStateList: ArrayList<Int>?,
        turboSpeed: Int
    ) {
        if (turboStateList != null && autoStateList != null) {
            // Example: state lists [1,0] and [0,1] with speed 3 reply [[1,0],[0,1],3]; if either
            // list is null, the reply is false.
            replyResult(listOf(turboStateList, autoStateList, turboSpeed))
        } else {
            replyResult(false)
        }
    }

    override fun onMotorStatus(motorStatus: String?) {
        replyResult(motorStatus ?: false)
    }

    override fun onMotorData(motorData: String?) {
        replyResult(motorData ?: false)
    }

    override fun onTriggerData(triggerData: String?) {
        replyResult(triggerData ?: false)
    }

    override fun onRockerData(rockerData: String?) {
        replyResult(rockerData ?: false)
    }

    override fun onMacroData(macroData: String?) {
        replyResult(macroData ?: false)
    }

    override fun onStringResult(result: String?) {
        replyResult(result ?: false)
    }

    override fun onIntResult(result: Int) {
        replyResult(result)
    }

    override fun onBeforeKeyList(beforeKeyList: ArrayList<Int>?) {
        // A null list answers false instead of a list; the same pattern is used by the other list
        // callbacks below.
        beforeKeyList?.let { replyResult(it) } ?: replyResult(false)
    }

    override fun onKeyChangeLists(
        beforeKeyList: ArrayList<Int>?,
        afterKeyList: ArrayList<Int>?
    ) {
        if (beforeKeyList != null && afterKeyList != null) {
            replyResult(listOf(beforeKeyList, afterKeyList))
        } else {
            replyResult(false)
        }
    }

    override fun onKeyTestData(defaultKeyList: ArrayList<Int>?) {
        Log.d("Test", "======接收到用户按下按钮操作数据：" + defaultKeyList)
        // Key test data is pushed as a testData event rather than as a reply, and a null list
        // sends nothing.
        if (defaultKeyList != null) {
            sendEvent("testData", mapOf("testData" to defaultKeyList))
        }
    }

    override fun onKeyTestEmpty() {
        sendEvent("", mapOf("" to ""))
    }

    override fun onSupportTurboList(supportTurboList: ArrayList<Int>?) {
        supportTurboList?.let { replyResult(it) } ?: replyResult(false)
    }

    override fun onAutoStateList(autoStateList: ArrayList<Int>?) {
        autoStateList?.let { replyResult(it) } ?: replyResult(false)
    }

    override fun onSupportMacroList(supportMacroList: ArrayList<Int>?) {
        supportMacroList?.let { replyResult(it) } ?: replyResult(false)
    }

    override fun onMacroListEmpty() {
        sendEvent("", mapOf("" to ""))

    }

    override fun onTurboStateList(turboStateList: ArrayList<Int>?) {
        turboStateList?.let { replyResult(it) } ?: replyResult(false)
    }

    override fun onHandleReady() {
        replyResult(true)
    }

    /**
     * If a permission is missing, this requests it with request code 1 and returns; the scan
     * resumes only when onRequestPermissionsResult sees code 1 fully granted. On API 31 and above
     * both BLUETOOTH_CONNECT and BLUETOOTH_SCAN are needed; below that, ACCESS_FINE_LOCATION is
     * needed.
     */
    private fun checkPermissionAndScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_SCAN
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    context as MainActivity,
                    arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN),
                    1
                )
                return
            }
        } else {
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    context as MainActivity,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    1
                )
                return
            }
        }
        startScan()
    }

    private fun startOta() {
        // Without a device matched by an earlier scan there is nothing to build the OTA task for,
        // so the call fails with false.
        device?.let {
            otaManager = OtaTaskImpl(context, it, this)
            otaManager.begin()
        } ?:  replyResult(false)
    }

    private fun sendEvent(event: String, key: Map<String, Any?>){
        // Example: onOtaProgress(40) sends a map with event "onOtaProgress" and argument
        // {onOtaProgress: 40}.
        val eventData = mapOf(
            "event" to event,
            "argument" to key
        )
        // Posting to the main looper lets callbacks arriving on other threads emit events. The
        // sink is read when the post runs, not when the event is built.
        Handler(Looper.getMainLooper()).post {
            eventSink?.a(eventData)
        }
    }

    // Answers the call that is pending now, not one that arrives before the post runs
    private fun replyResult(result: Any)  {
        // Capturing and clearing before posting means each stored result is answered at most once;
        // a second reply finds the slot empty and does nothing.
        val answered = pendingResult
        pendingResult = null
        Handler(Looper.getMainLooper()).post{
            answered?.a(result)
        }
    }

    private fun startScan() {
        // With the adapter off, the scan call fails immediately.
        if (!bluetoothAdapter.isEnabled) {
            replyResult(false)
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_SCAN
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // The permissions are checked again because this is also reached from
                // onRequestPermissionsResult; if any are still missing, the code goes back through
                // the request path instead of scanning.
                checkPermissionAndScan()
                return
            }
        } else {
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                checkPermissionAndScan()
                return
            }
        }
        // The scan runs until scanCallback matches a name or stopScan is called. The startScan
        // result stays pending until a callback such as onDeviceConnected or
        // onDeviceConnectTimeout replies.
        bluetoothLeScanner.startScan(scanCallback)

    }

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        // An empty grantResults or any denial fails the pending call with false, and other request
        // codes are ignored.
        if (requestCode == 1 && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            startScan()
        } else if (requestCode == 1) {
            replyResult(false)
        }
    }

    private fun stopScan() {
        // The stopScan call replies true right after this, whether or not a scan was running.
        bluetoothLeScanner.stopScan(scanCallback)
    }

    private fun sendConnectionState(state: Boolean) {
        sendEvent("connectionState", mapOf("connectionState" to state))
    }

    // Connects to the first scanned device whose name contains one of bleNameList
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            // Devices without a name are skipped. Fragments are tried in bleNameList order, and
            // the first one found in the name, ignoring case, wins: with ["pad"], "GamePad X"
            // matches.
            if (result.device.name != null) {
                if (bleNameList != null) {
                    Log.d("Test", "======扫描到的设备信息：" + result.device.name)
                    bleNameList?.let {
                        for (name in it) {
                            if (result.device.name != "" && result.device.name.contains(name, true)) {
                                // Scanning stops before connecting, so no later result starts a
                                // second connection; the device is kept for startOta.
                                stopScan()
                                RemoteController.getInstance().connectDevice(context.applicationContext, result.device)
                                device = result.device
                                return
                            }
                        }
                    }
                }
            }
        }
    }
}
