package com.ixdaria.accountclient.util;

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.dependencies.DependencyInjector;
import com.janoside.util.UrlUtil;

/**
 * URLs of the account server, from the AppConfig keys AccountApiHost and AccountApiPort (through
 * AccountService), so they are right once the config has loaded.
 */
public class AccountUtils {

    private AccountService accountService;

    public AccountUtils() {
        DependencyInjector.requestInjection(this, "AccountService", "accountService");

        DependencyInjector.registerObject(this, "AccountUtils");
    }

    /**
     * "https://host[:port]" with no trailing slash, the port left out at 443, as in
     * AccountService.makeRequest.
     */
    public String getAccountApiBaseUrl() {
        return UrlUtil.buildBaseUrl(accountService.getAccountApiHost(), accountService.getAccountApiPort());
    }

    public void setAccountService(AccountService accountService) {
        this.accountService = accountService;
    }
}
