package com.altatix.findbugs.target

/**
 * The device tests target. [id] is the identifier the device is addressed by,
 * such as an `emulator-5554` serial or a simulator UUID. [name] is for reading,
 * never for meaning anything.
 */
data class TestDevice(
  val id: String,
  val name: String,
  val platform: String,
) {
  companion object {
    const val ANDROID = "Android"
    const val IOS = "iOS"

    /**
     * A UUID-shaped identifier is taken to be an iOS simulator; anything else
     * is treated as an Android device.
     */
    private val SIMULATOR = Regex("[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}")
    fun forIdentifier(identifier: String): TestDevice {
      // matches needs the whole string to fit, so a UUID inside a longer identifier is Android.
      val platform = if (identifier.matches(SIMULATOR)) IOS else ANDROID
      // With no separate name known, the identifier doubles as the name.
      return TestDevice(identifier, identifier, platform)
    }
  }
}
