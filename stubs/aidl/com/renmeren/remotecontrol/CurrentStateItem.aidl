// Stands in for the device's remote-control library: the parcelable now-playing state.
package com.renmeren.remotecontrol;

parcelable CurrentStateItem;
