// The sample web app: asks the bridge for its platform and pops its own back stack.
window.backStack = {
    pages: [],
    popExec: function () { return this.pages.length > 0 && (this.pages.pop(), true); }
};
if (window.NorrelioApplication) {
    NorrelioApplication.SetAppVersion("1.0.0");
    document.getElementById("platform").textContent = "Coach on " + NorrelioApplication.getPlatform();
}
window.addEventListener("error", function (e) {
    if (window.NorrelioApplication) NorrelioApplication.LogError(e.message);
});
