/*
 * Assembles an AuthMan by wrapping the client dependencies in a validator. That one wrapper is
 * then shared by the network location factory, the connectivity support and the AuthManImpl that
 * is returned.
 */
package com.pelvaro.auth;

import android.content.Context;

import com.pelvaro.auth.impl.AMClientDependenciesValidator;
import com.pelvaro.auth.impl.AuthManImpl;
import com.pelvaro.auth.impl.ConnectivitySupportImpl;
import com.pelvaro.auth.impl.network.NetworkLocationManagerFactoryImpl;

public class AuthManFactory
{
  private AuthManFactory()
  {
  }

  public static AuthMan create(Context context, AuthManConfiguration config, AMClientDependencies clientDependencies)
  {
    AMClientDependenciesValidator validatingClientDependencies = new AMClientDependenciesValidator(clientDependencies);
    
    // Built first because the connectivity support takes it as a constructor argument; each call
    // to create builds a fresh set of objects.
    NetworkLocationManagerFactoryImpl networklocationFactory = new NetworkLocationManagerFactoryImpl(context, validatingClientDependencies);
    ConnectivitySupportImpl connectivitySupport = new ConnectivitySupportImpl(validatingClientDependencies, networklocationFactory);
    AuthManImpl authManImpl = new AuthManImpl(context, config, validatingClientDependencies, connectivitySupport);
    
    return authManImpl;
  }
}
