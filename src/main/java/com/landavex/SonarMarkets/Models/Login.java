package com.landavex.SonarMarkets.Models;
public class Login {
	public boolean loggedIn; public LoginEvent loginEventReceiver; public String token, personId, personNationality = ""; public boolean actorGroupIsAPPROPRIATE; public LOAuth oauth;
	public void doLogin(String u, String p) {} public void doLogin(String u, String p, String c) {} public void Cancel() {} public void Logout() {}
}
