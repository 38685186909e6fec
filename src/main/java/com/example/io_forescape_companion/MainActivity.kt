/*
 * Connects a Flutter app to USB-attached Elo MCP2210 light devices and to a barcode scanner that
 * types as a keyboard. The USB broadcast receiver handles permission results and attach or detach
 * events. When they involve an MCP2210, it queues a start routine that opens every device and
 * blinks each colour. Flutter's switch_on and switch_off calls go onto the same single-thread
 * executor, so light changes never overlap the startup blinking. Key events build up a barcode
 * string that a main-thread timer hands to Flutter 1.5 seconds after the first key.
 */
package com.example.io_forescape_companion

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import com.jalmetro.mcp2210.EloMcp2210Api
import com.jalmetro.mcp2210.EloMcp2210Api.LightColor
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors

class MainActivity: FlutterActivity() {
  private val actionUSBPermission = "ELO_USB_PERMISSION"
  /**
   * Stays null until onCreate assigns it, and every use dereferences it with !!.
   */
  private var mEloApi: EloMcp2210Api? = null
  private var appContext: MainActivity? = null
  // Runs the device starts and light calls one at a time, off the main thread.
  private val mUsbExecutor = Executors.newSingleThreadExecutor()

  // Opens all MCP2210 devices and blinks each light colour once on every one of them.
  fun startAllDevices() {
    // The open runs first so mcp2210Map holds the devices before any light call. Each device then
    // takes six 500 ms sleeps, so two devices block the executor for about 6 seconds, and queued
    // Flutter light calls wait behind them.
    mEloApi!!.openAllMcp2210()
    switchOffAll()
    // Each key of the map is a serial that setLight uses to address one device.
    for (serial in (mEloApi!!.mcp2210Map as Map<String, UsbDevice>).keys) {
      mEloApi!!.setLight(serial, 0, LightColor.RED, true)
      Thread.sleep(500)
      mEloApi!!.setLight(serial, 0, LightColor.RED, false)
      Thread.sleep(500)
      mEloApi!!.setLight(serial, 0, LightColor.BLUE, true)
      Thread.sleep(500)
      mEloApi!!.setLight(serial, 0, LightColor.BLUE, false)
      Thread.sleep(500)
      mEloApi!!.setLight(serial, 0, LightColor.GREEN, true)
      Thread.sleep(500)
      mEloApi!!.setLight(serial, 0, LightColor.GREEN, false)
      Thread.sleep(500)
    }

  }

  private val mUsbReceiver: BroadcastReceiver = object : BroadcastReceiver() {
    /**
     * Called on USB permission results and USB hotplug.
     * Starts all devices when permission is granted for an MCP2210,
     * or when an MCP2210 is attached or detached.
     */
    override fun onReceive(context: Context, intent: Intent) {
      // The device may be null when the intent carries no device extra, and it is passed to
      // isMcp2210 as is.
      val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
      val action = intent.action

      synchronized(this) {
        // Both the library's permission action and this activity's own action are treated as a
        // permission result.
        if (action == mEloApi!!.USB_PERMISSION || action == actionUSBPermission) {
          // A missing granted extra counts as a denial.
          if (intent.getBooleanExtra(mEloApi!!.USB_PERMISSION_GRANTED, false)) {
            if (mEloApi!!.isMcp2210(device)) {
              mUsbExecutor.execute { startAllDevices() }
            }
          } else {
            // A denial is not asked again, so the user's answer stands.
            return
          }
        } else if (action == mEloApi!!.USB_DEVICE_ATTACHED) {
          if (mEloApi!!.isMcp2210(device)) {
            mUsbExecutor.execute { startAllDevices() }
          }
        } else if (action == mEloApi!!.USB_DEVICE_DETACHED) {
          // A detach also reruns the start routine, so the devices still in the map are reopened
          // and blinked again.
          if (mEloApi!!.isMcp2210(device)) {
            mUsbExecutor.execute { startAllDevices() }
          }
        }

        // This runs after every broadcast but a denial. It asks again for Elo devices that
        // have a product name but no permission.
        val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        for (desc in usbManager.deviceList.values) {
          // Request permission for connected Elo devices that don't have it yet.
          if (desc.manufacturerName?.contains("Elo") ?: false) {
            // The hasPermission check keeps devices that already have permission from being asked
            // again.
            if (!usbManager.hasPermission(desc) && desc.productName != null) {
              val permissionIntent: PendingIntent =
                PendingIntent.getBroadcast(context, 0, Intent(actionUSBPermission), 0)
              usbManager.requestPermission(desc, permissionIntent)
            }
          }
        }
      }
    }
  }

  private fun switchOffAll() {
    // Sends NONE and then each colour off, with no delay between calls, so every light ends dark.
    for (serial in (mEloApi!!.mcp2210Map as Map<String, UsbDevice>).keys) {
      mEloApi!!.setLight(serial, 0, LightColor.NONE, false)
      mEloApi!!.setLight(serial, 0, LightColor.RED, false)
      mEloApi!!.setLight(serial, 0, LightColor.BLUE, false)
      mEloApi!!.setLight(serial, 0, LightColor.GREEN, false)
    }
  }

  private fun switchOnAll(color: LightColor) {
    // Clearing first leaves one colour lit: switchOnAll(BLUE) after red leaves only blue on.
    switchOffAll()
    for (serial in (mEloApi!!.mcp2210Map as Map<String, UsbDevice>).keys) {
      mEloApi!!.setLight(serial, 0, color, true)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Dynamic Context
    appContext = this

    // Register the USB permission receiver
    val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
    // This filter lists only the activity's own action.
    val permissionFilter = IntentFilter(actionUSBPermission)
    registerReceiver(mUsbReceiver, permissionFilter)

    // Show permission dialog for already connected Elo devices
    for (desc in usbManager.deviceList.values) {
      // Unlike the receiver, this loop does not check hasPermission, so it asks for every Elo
      // device that has both names.
      if (desc.manufacturerName != null && desc.productName != null) {
        if (desc.manufacturerName!!.contains("Elo")) {
          val permissionPendingIntent = PendingIntent.getBroadcast(this, 0, Intent(actionUSBPermission), 0)
          usbManager.requestPermission(desc, permissionPendingIntent)
        }
      }
    }
    // The receiver is handed to the library, which may send it further actions.
    mEloApi = EloMcp2210Api(this, mUsbReceiver)
    // dispatchKeyEvent posts the scan timer through this handler.
    mainHandler = Handler(context.mainLooper)
  }

  companion object {
    /**
     * These channel names must match the names used on the Dart side.
     */
    private const val LIGHT_CHANNEL = "io.forescape.io_forescape_companion/light"
    private const val FLUTTER_BARCODE_SCAN = "io.forescape.io_forescape_companion/flutter_barcode_scan"
  }


  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)
    // Any exception thrown while the channel is set up is dropped, and the light calls are then
    // not handled.
    try {
      // The handler replies true as soon as the work is queued, before any light has changed.
      MethodChannel(flutterEngine.dartExecutor, LIGHT_CHANNEL).setMethodCallHandler { call, result ->
        if (call.method == "switch_on") {
          val color = call.argument<String>("color")
          // A missing or unknown colour stays NONE, so the lights are cleared and NONE is sent on.
          var light = LightColor.NONE
          if (color != null) {
            light = when (color) {
              "red" -> LightColor.RED
              "blue" -> LightColor.BLUE
              "green" -> LightColor.GREEN
              else -> LightColor.NONE
            }
          }
          mUsbExecutor.execute { switchOnAll(light) }
          result.success(true)
        } else if (call.method == "switch_off") {
          mUsbExecutor.execute { switchOffAll() }
          result.success(true)
        } else {
          result.notImplemented()
        }
      }
    } catch (e: Exception) {
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    unregisterReceiver(mUsbReceiver)
    // Shutdown rejects new tasks but lets queued light work finish.
    mUsbExecutor.shutdown()
  }

  private var barcode = ""
  /**
   * Applied to single-character strings, so it accepts exactly one of - _ . :.
   */
  private val validCharacters = "([-_.:]+)".toRegex()
  /**
   * Ensures only one timer is pending at a time.
   */
  private var loopStarted = false
  private var mainHandler: Handler? = null
  // Sends the characters collected since the first key event to Flutter as one scan result.
  private var runnableCheckScanResult = Runnable {

    // Cleared before sending, so the next key event opens a new window.
    loopStarted = false
    if (barcode != "") {
      MethodChannel(flutterEngine?.dartExecutor as BinaryMessenger, FLUTTER_BARCODE_SCAN).invokeMethod("scan_result", barcode)
      barcode = ""
    }
  }

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    // Non-printing keys report 0, which fails both checks and goes to the normal dispatch.
    val unicodeChar: Int = event.unicodeChar
    val isValidCharacter = unicodeChar.toChar().isLetterOrDigit() || unicodeChar.toChar().toString().matches(regex = validCharacters)

    // Any key event, including key-up and rejected ones, starts the 1.5 second window.
    if (!loopStarted) {
      loopStarted = true
      mainHandler!!.postDelayed(runnableCheckScanResult, 1500)
    }

    // Code 10 is newline. A scanner typing "AB-1" then Enter appends A, B, - and 1, drops the
    // newline, and sends "AB-1" when the timer fires.
    return if (isValidCharacter || unicodeChar == 10) {
      // Only key-down appends, so each character is added once even though down and up events both
      // arrive.
      if (event.action == KeyEvent.ACTION_DOWN && isValidCharacter) {
        barcode += unicodeChar.toChar()
      }
      // Returning false without calling super keeps scanner characters from reaching the views.
      false
    } else {
      super.dispatchKeyEvent(event)
    }
  }
}
