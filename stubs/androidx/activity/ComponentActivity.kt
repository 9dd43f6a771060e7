// Stand-in: androidx.activity is not served by the registries here. A plain android.app.Activity,
// since the app calls only Activity's own members.
package androidx.activity

import android.app.Activity

/** Sustituto de la actividad de androidx: una [Activity] sin más. */
open class ComponentActivity : Activity()
