// Stand-in for the Amlogic (droidlogic) vendor framework's SystemControlManager, which only such
// devices carry and no registry serves. The app names the type for a field and calls nothing on it.
package com.droidlogic.app;

public class SystemControlManager {
}
