package com.pelvaro.client.session;

//PRIVATE class to indicate that the connect has been cancelled
final class ConnectCancelledException extends Exception
    {
    }
