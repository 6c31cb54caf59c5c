package club.nordalix.mobile.databinding

/** A setting row of the overlay colour list; it is the control row's layout and binding. */
typealias ListItemSettingBinding = ListItemControllerThemeControlBinding
