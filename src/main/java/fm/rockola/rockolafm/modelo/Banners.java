/*
 * Mutable holder for one loading banner: its campaign id, its image URL and a flag telling whether
 * one exists.
 */
package fm.rockola.rockolafm.modelo;

public class Banners {
	
	private String loadingBannerCampaignId;
	private String loadingBannerImageURL;
	/**
	 * Starts false, so a fresh instance reports no banner even after the URL and id are set; the
	 * flag is not derived from them.
	 */
	private boolean hasLoadingBanner = false;
	
	public boolean hasLoadingBanner() {
		
		return hasLoadingBanner;
		
	}
	
	public void setHasLoadingBanner(boolean newValue) {
		
		hasLoadingBanner = newValue;
		
	}
	
	public String getLoadingBannerImageURL() {
		
		return loadingBannerImageURL;
		
	}
	
	public void setLoadingBannerImageURL(String newLoadingBannerImageURL) {
		
		loadingBannerImageURL = newLoadingBannerImageURL;
		
	}
	
	public String getLoadingBannerCampaignId() {
		
		return loadingBannerCampaignId;
		
	}
	
	public void setLoadingBannerCampaignId(String newLoadingBannerCampaignId) {
		
		loadingBannerCampaignId = newLoadingBannerCampaignId;
		
	}

}
