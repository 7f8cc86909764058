/*
 * Empty result for a video app-install ad skipped under SKIP_VIDEO.
 */
package welrenex;

class AppInstallSkipResult implements EmptyAdUnit {
	final AppInstallAdLoader loader;
	AppInstallSkipResult(AppInstallAdLoader loader) {
		this.loader = loader;
	}
}
