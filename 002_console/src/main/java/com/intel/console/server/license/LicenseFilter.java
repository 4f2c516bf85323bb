/*
 * Runs on each request it is mapped to. It first stamps the response with no-cache headers, a
 * same-origin framing rule and a Content-Security-Policy. It then routes by the feature bits that
 * LicenseManager exposes: a URI ending in "/" while DCM is off is redirected to its vgtw page if
 * vgtw is on, and a URI ending in "/vgtw" while vgtw is off gets 403. Everything else goes down
 * the chain. The headers are set before any branch, so redirects and errors carry them as well.
 */
package com.intel.console.server.license;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet Filter implementation class LicenseFilter
 */
public class LicenseFilter implements Filter {


    /**
     * Reason text for the 403 sent when the vgtw path is requested while feature bit 0x02 is
     * clear.
     */
    private static final String ERR_MSG_VGTW_NOT_LICENSED = "The product is not licensed";

    /**
     * Default constructor.
     */
    public LicenseFilter() {

    }

    /**
     * @see Filter#destroy()
     */
    public void destroy() {

    }

    /**
     * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // The casts assume HTTP; a non-HTTP request would raise ClassCastException here.
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        // These three headers keep HTTP/1.0 and HTTP/1.1 clients and proxies from caching the
        // page; addHeader appends, so any value set earlier stays alongside these.
        httpResponse.addHeader("Pragma", "no-cache");
        httpResponse.addHeader("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate");
        httpResponse.addHeader("Expires", "-1");
        httpResponse.setHeader("X-Frame-Options", "SAMEORIGIN"); // deny framing of the page by other origins
        // The policy holds only a script-src directive: scripts from the page's own origin, plus
        // inline scripts whose SHA-256 digest matches a listed hash; the browser blocks any other
        // inline script.
        StringBuilder sb = new StringBuilder();
        sb.append("script-src 'self' ");

        // Each hash must match an inline script byte for byte, so editing such a script changes
        // its digest and the entry here has to change with it, or the script stops running.
        sb.append("'sha256-rDmCyy0g/T2VfEEBOeCr49sij9ltLnSoj/YfR43jW5k=' ");
        sb.append("'sha256-agYWzht1zbjfL9ga1Y6Keb9bilWQ4LazoquwBaX2Fkk=' ");
        sb.append("'sha256-A+aWaluqKVJATyPXVeGHwk2E7hFcHIlQkO2HPHO1wUM=' ");
        sb.append("'sha256-4he/VcWXsQ4iu6s3aV4kf68g/GWG7hng0rdcUh3+pvo=' ");
        sb.append("'sha256-aQ0LDeSPXf518kuChqvp9Vd1xpIypEjbypTROkM+2BU=' ");
        sb.append("'sha256-zAy7ZMj3NhDKplEmca1u3ektvOnzwlEZsCwOYvg8Am0=' ");
        sb.append("'sha256-E1yvB1yYfEM5sZVZSLG96k4BR/59OBERoUyp4uze804=' ");
        sb.append("'sha256-7e8uQceFafWtUiqWwR8BBFyUZ8M6ZP9zvOcg9s6tDc0=' ");
        sb.append("'sha256-VVm/nCE/5A296mKRqq23xryCYvZzYMnibMJPqcBfG3A=' ");
        sb.append("'sha256-JR6XKaZ2h+lEEQrHTO8+G+znLeprqZsAQtiw1FdA+8U=' ");
        sb.append("'sha256-iCPlLXrfvVvmn2HDkBG8iPv0ivn4eUDGdN0vSiEWe9c=' ");
        sb.append("'sha256-91vH2Ce6sZS0lJEdlUDusdyGIivDBlFb4n7XdDyzZTo=' ");
        sb.append("'sha256-WfdcQ/gfOwZ4yYAmirAvKBcUxS1Xdd0CfJv/2B0NxIs=' ");
        sb.append("'sha256-YMj+AcWYVNiPGKQSdI7BA7zwt88igoDkhJcjD37sp98=' ");
        sb.append("'sha256-e91f+9Z3QkZpZDqmPUBa8x5BbgCvRfiM/DpolB3DrKI=' ");
        sb.append("'sha256-42h48Nf0dgiynMMTUmBKQGDUzJzsfME081SdzrWcKy4=' ");
        sb.append("'sha256-N29RJV0/hFOA9l2FUmPJGkQsavda5w4nlpz02QeO0WM=' ");
        sb.append("'sha256-c8+8aOSKgFoeetKMCnEMjo9FCG8Z7YNLT2AilJ79PYE=' ");
        sb.append("'sha256-riieI/+uHUQrlvpNrEsTVD9cLfOC1rLj+N2mZwKsw6A=' ");
        sb.append("'sha256-Gr7NfT29yR0CWAFjNvZK8JI4xbyFTO6dVGMKgtcx+Y4=' ");
        sb.append("'sha256-eB1rJDqlndZt5BFuEzS/c85jqEKt06957InFHAuoIJE=' ");
        sb.append("'sha256-kvhpT0Ep/uYqbhejbih1xDM/dl8xLvVkHQ1Cm7CKkM8=' ");
        sb.append("'sha256-roIXrjNm3DhTid4KpcHz21J25M60mVyDYJWLeazU9ME=' ");
        sb.append("'sha256-JZPuc6duwtDsYNb6TSW9g9j/OS6tiK8c8fnCl46JWd0=' ");
        sb.append("'sha256-E/Db29GjNP/Mwy+ysF8DavnemXmMxAGgI+zVSqBCl7E=' ");
        sb.append("'sha256-Pakkad+NYVbYQc0Fijbi+w6VWm77Adq2FSWmclL3CcQ=' ");
        sb.append("'sha256-FBof+Tq3MfTZ+rTYPPBlikleJEt3qNsPR3LQWSOFiPc=' ");

        // SET CSP
        httpResponse.setHeader("Content-Security-Policy", sb.toString());
        // if DCM is not licensed and request URL ends with "/", redirect to vgtw when vgtw is licensed,
        // otherwise pass the request on
        if (httpRequest.getRequestURI().endsWith("/") && LicenseManager.isDcmEnabled() == false) {
            // Reached for the root or any URI ending in a slash while feature bit 0x01 is clear.
            if (LicenseManager.isVgtwEnabled()) {
                // Appends to the raw URI, e.g. /console/ becomes /console/vgtw; that next request
                // then meets the vgtw check below.
                httpResponse.sendRedirect(httpRequest.getRequestURI() + "vgtw");
            } else {
                chain.doFilter(request, response);
            }
            // Returns so that the chain is not invoked a second time after the redirect or the
            // pass-through.
            return;
        }
        // return 403 if vgtw is not licensed and request URL ends with vgtw
        if (httpRequest.getRequestURI().endsWith("/vgtw")
                && LicenseManager.isVgtwEnabled() == false) {
            // sendError commits the response, so nothing may write to it afterwards.
            httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_MSG_VGTW_NOT_LICENSED);
            return;
        }

        chain.doFilter(request, response);
    }

    /**
     * @see Filter#init(FilterConfig)
     */
    public void init(FilterConfig fConfig) throws ServletException {

    }

}
