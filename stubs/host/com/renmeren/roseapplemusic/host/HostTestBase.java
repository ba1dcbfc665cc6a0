package com.renmeren.roseapplemusic.host;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Base of LaunchApp and the tests: Robolectric with native graphics, the device's screen, and the
 * media-session routing shadows (the system service Robolectric lacks). Subclasses call Host.setUp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {ShadowRoutedMediaSession.class,
        ShadowRoutedMediaController.class, ShadowRoutedTransportControls.class})
public abstract class HostTestBase {
}
