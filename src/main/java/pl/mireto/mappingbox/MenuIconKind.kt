/*
 * Fixed set of icon kinds, covering file types and navigation actions.
 */
package pl.mireto.mappingbox

enum class MenuIconKind { FOLDER, VIDEO, APK, CONFIG, IMAGE, AUDIO, OTHER, USB_ACCESS, REFRESH, BACK, PLAY }
