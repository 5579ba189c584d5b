/*
 * Body of getSchemeAuthMode. Gson writes the snake_case field names as the JSON keys, so renaming
 * a field changes the key the server receives, and fields left null are left out of the body.
 */
package com.ralvalor.uniteauth.data.net.model;

public class GetAuthModeRequest {
    private String client_id;
    private String redirect_uri;
    private String response_type;
    private String scope;

    public String getClient_id() { return client_id; }
    public void setClient_id(String client_id) { this.client_id = client_id; }
    public String getRedirect_uri() { return redirect_uri; }
    public void setRedirect_uri(String redirect_uri) { this.redirect_uri = redirect_uri; }
    public String getResponse_type() { return response_type; }
    public void setResponse_type(String response_type) { this.response_type = response_type; }
    public String getScope() { return scope; }
    public void setScope(String scope) { this.scope = scope; }
}
