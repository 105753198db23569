/*
 * Runs the whole gateway flow against an identity server whose base URL is the first argument, or
 * a local default when none is given. It builds a config from the accounts URL, the trust URL and
 * an account id, then logs in with app key, secret, user, password and provider to get a token.
 * That token, sent as a Bearer header, becomes a Gateway, which then prints identity fields and
 * one permission check. The config must exist before login, and the token before the gateway.
 */
import com.wellato.api.gateway.Gateway;
import com.wellato.api.gateway.GatewayConfig;
import com.wellato.api.gateway.GatewayHelper;
import com.wellato.api.gateway.util.ServiceType;

import java.util.HashMap;
import java.util.Map;

/**
 * Example: points a gateway config at the running identity service stand-in (its base URL is the
 * first argument), logs in, creates a gateway from "Bearer <token>" and checks one permission.
 */
public class GatewayExample {

    public static void main(String[] args) throws Exception {
        String baseUrl = args.length > 0 ? args[0] : "http://127.0.0.1:8089";
        Map<String, String> params = new HashMap<>();
        params.put("ACCOUNTS_AUTH_URL", baseUrl + "/accounts");
        params.put("TRUST_AUTH_URL", baseUrl + "/trust-auth");
        params.put("ACCOUNT_ID_KEY", "100000001");
        GatewayConfig config = GatewayHelper.createGatewayConfig(ServiceType.INTEGRATION, "acme", params);

        Map<String, String> loginParams = new HashMap<>();
        loginParams.put("app_key", "orders-key");
        loginParams.put("app_secret", "orders-secret");
        loginParams.put("userid", "alice");
        loginParams.put("password", "alice-pw");
        loginParams.put("provider", "userstore");
        String token = GatewayHelper.login(config, loginParams, "example-login");

        Gateway gateway = GatewayHelper.createGateway(config, "Bearer " + token, "example-request");
        System.out.println("user id      : " + gateway.getUserId());
        System.out.println("email        : " + gateway.getEmailId());
        System.out.println("namespace    : " + config.getServiceIdentifier());
        System.out.println("read /orders : " + gateway.hasPermission("/orders", "read"));
    }
}
