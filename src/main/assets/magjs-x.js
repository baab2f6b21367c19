// The app's bridge for its web pages: window.mag calls into the app through MagAndroidClient.
window.mag = {
    getLocation: function () {
        if (window.MagAndroidClient) {
            window.MagAndroidClient.getLocation();
        }
    }
};
