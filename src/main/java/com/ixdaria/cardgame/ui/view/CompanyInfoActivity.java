package com.ixdaria.cardgame.ui.view;

/**
 * The "about us" page, from the main menu's company banner: a cached company_info.html in the
 * app's files if there is one, else the bundled asset.
 */
public class CompanyInfoActivity extends WebContentActivity {

    @Override
    protected String getCachedContentFileName() {
        return "company_info.html";
    }

    @Override
    protected String getDefaultContentAssetPath() {
        return "company_info.html";
    }

    @Override
    protected String getScreenTitle() {
        return "About Us";
    }
}
