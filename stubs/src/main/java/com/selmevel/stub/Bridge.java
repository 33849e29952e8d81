// Stand-in for the bridge program that loads the modules: it does the host's part and no more.
package com.selmevel.stub;

import com.zoho.selmevel.bridge.sdk.module.credential.Credential;
import com.zoho.selmevel.bridge.sdk.module.credential.CredentialModule;
import com.zoho.selmevel.bridge.sdk.module.rest.RestServiceAuthenticator;
import com.zoho.selmevel.bridge.sdk.module.rest.RestServiceModule;
import com.zoho.selmevel.bridge.sdk.module.rest.annotation.RequestDetails;
import com.zoho.selmevel.bridge.sdk.module.rest.annotation.RestController;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Arrays;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;

/**
 * rest PORT MODULE_CLASS CONTROLLER_CLASS...
 * credential MODULE_CLASS CREDENTIAL_ID TYPE SEARCH_PARAMS_JSON
 */
public class Bridge {

    public static void main(String[] args) throws Exception {
        if (args.length >= 4 && "rest".equals(args[0])) {
            String[] controllers = Arrays.copyOfRange(args, 3, args.length);
            rest(Integer.parseInt(args[1]), args[2], controllers).join();
        } else if (args.length == 5 && "credential".equals(args[0])) {
            CredentialModule module = (CredentialModule) newInstance(args[1]);
            Credential credential = module.getCredential(args[2], Credential.CredentialType.valueOf(args[3]), new JSONObject(args[4]));
            System.out.println("type: " + credential.getType());
            System.out.println("user: " + credential.getUser());
            System.out.println("password: " + credential.getPassword());
        } else {
            System.err.println("usage: rest PORT MODULE_CLASS CONTROLLER_CLASS...\n"
                    + "       credential MODULE_CLASS CREDENTIAL_ID TYPE SEARCH_PARAMS_JSON");
            System.exit(2);
        }
    }

    /** Serves each controller on localhost:port at /basePath/controllerBasePath and starts Jetty. */
    public static Server rest(int port, String moduleClass, String... controllerClasses) throws Exception {
        RestServiceModule module = (RestServiceModule) newInstance(moduleClass);
        RestServiceAuthenticator authenticator = module.getServiceAuthenticatorClassInstance().getDeclaredConstructor().newInstance();
        Server server = new Server(new InetSocketAddress("localhost", port));
        ServletContextHandler context = new ServletContextHandler();
        for (String controllerClass : controllerClasses) {
            Object controller = newInstance(controllerClass);
            String path = "/" + module.getModuleBasePath() + controller.getClass().getAnnotation(RestController.class).basePath();
            ServletHolder holder = new ServletHolder(new ControllerServlet(authenticator, controller));
            holder.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
            context.addServlet(holder, path);
        }
        server.setHandler(context);
        server.start();
        return server;
    }

    private static Object newInstance(String className) throws ReflectiveOperationException {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    private static final class ControllerServlet extends HttpServlet {

        private static final long serialVersionUID = 1L;

        private final transient RestServiceAuthenticator authenticator;
        private final transient Object controller;

        ControllerServlet(RestServiceAuthenticator authenticator, Object controller) {
            this.authenticator = authenticator;
            this.controller = controller;
        }

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            if (!authenticator.authenticate(request, response)) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            for (Method method : controller.getClass().getMethods()) {
                RequestDetails details = method.getAnnotation(RequestDetails.class);
                if (details != null && details.method().name().equals(request.getMethod())) {
                    try {
                        method.invoke(controller, request, response);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        throw new ServletException(e);
                    }
                    return;
                }
            }
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        }
    }
}
