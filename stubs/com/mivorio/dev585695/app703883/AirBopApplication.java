// Stand-in for the AirBop push-registration Application base; push is not rebuilt.
package com.mivorio.dev585695.app703883;

public class AirBopApplication extends android.app.Application {
}
