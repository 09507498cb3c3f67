package ro.gallario.app

import org.junit.Test

class StartTest : AppTest() {
    @Test fun unpairedDeviceShowsThePairingScreen() {
        launch(paired = false)
        see("Pair this device")
        see("Pairing code")
    }
}
