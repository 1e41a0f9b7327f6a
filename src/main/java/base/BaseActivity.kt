package base

import androidx.activity.ComponentActivity

/** The activity base of the app: MainActivity extends it, and StateSaver and BackCallbackWrapper use it as a ComponentActivity. */
open class BaseActivity : ComponentActivity()
