package com.rsa.jsafe;

import java.io.Serializable;
import java.security.SecureRandom;

/**
 * Electronic Code Book mode: each block goes straight through the cipher with no chaining, so no
 * IV is kept and blocks do not depend on one another.
 */
final class JA_ECB extends JA_FeedbackMode implements Cloneable, Serializable
/*
////////////////////////////////////////////////////////////////////////////
//  NAME
//      JA_ECB - Electronic Code Book
*/
{
        /* FIELDS */

        private int blockSize;

        /* METHODS */

        int decryptBlock (JA_AlgaeBlockCipher theCipher,
                byte cipherBuffer[], int cipherBufferOffset,
                byte plainBuffer[], int plainBufferOffset)
        /*
        ******************************************************************
        *
        *  NAME
        *      decryptBlock : perform a block decryption
        *  DESCRIPTION
        *
        *****************************************************************
        */
        {
                // No state is carried between calls, so the result depends only on this one block
                // and the key.
                return theCipher.decryptBlock(cipherBuffer, cipherBufferOffset,
                        plainBuffer, plainBufferOffset);
        }

        /**
         * Only the key and random source reach the cipher; ECB has no IV to set up here.
         */
        void decryptInit (JA_AlgaeBlockCipher theCipher, JSAFE_SecretKey theKey, SecureRandom theRandomBits)
                throws JSAFE_InvalidKeyException
        /*
        ******************************************************************
        *
        *  NAME
        *      decryptInit : perform preliminary operations
        *  DESCRIPTION
        *
        *****************************************************************
        */
        {
                theCipher.decryptInit(theKey, theRandomBits);

        }

        int encryptBlock (JA_AlgaeBlockCipher theCipher,
                byte plainBuffer[], int plainBufferOffset,
                byte cipherBuffer[], int cipherBufferOffset)
           /*
        ******************************************************************
        *
        *  NAME
        *      encryptBlock : perform a block encryption
        *  DESCRIPTION
        *
        *****************************************************************
        */
        {
                // Returns whatever the cipher reports for this one block.
                return theCipher.encryptBlock
                        (plainBuffer, plainBufferOffset,
                        cipherBuffer, cipherBufferOffset);
        }


        void encryptInit (JA_AlgaeBlockCipher theCipher, JSAFE_SecretKey theKey,
                SecureRandom theRandomBits) throws JSAFE_InvalidKeyException
        /*
        ******************************************************************
        *
        *  NAME
        *      encryptInit : perform preliminary operations
        *  DESCRIPTION
        *
        *****************************************************************
        */
        {
                theCipher.encryptInit(theKey, theRandomBits);
        }


        /**
         * The stored block size starts at 8 here but is not what getBlockSize reports.
         */
        JA_ECB ()
        /*
        ******************************************************************
        *
        *  NAME
        *      JA_ECB : constructor
        *  DESCRIPTION
        *
        *****************************************************************
        */
        {
                setBlockSize(8);
        }

        JA_ECB (int args[]) throws JSAFE_InvalidParameterException
        /*
        ******************************************************************
        *
        *  NAME
        *      JA_ECB : constructor
        *  DESCRIPTION
        *
        *****************************************************************
        */
        {
                // Parameters are applied before the block size is set, so a bad parameter array
                // throws before any state is filled in.
                setInstantiationParameters(args);
                setBlockSize(8);
        }

        /**
         * Always false: ECB never chains blocks, so callers need not supply an IV.
         */
        public boolean IVRequired ()
        /*
        ******************************************************************
        *
        *  NAME
        *      IVRequired : does this need an initialization vector?
        *  DESCRIPTION
        *      This implements a required method.
        *****************************************************************
        */
        {
                return (false);
        }

public void clearSensitiveData()
{
    super.clearSensitiveData();
}

        /**
         * Runs clearSensitiveData when the object is collected, in case the caller never cleared
         * it.
         */
        protected void finalize()
        /*
        ******************************************************************
        *
        *  NAME
        *      finalize : clean up before garbage collector
        *  DESCRIPTION
        *
        *****************************************************************
        */
        {
                clearSensitiveData();
        }

        public int getBlockSize ()
        /*
        ******************************************************************
        *
        *  NAME
        *      getBlockSize : get block size.
        *  DESCRIPTION
        *      This implements a required operation.
        *
        *****************************************************************
        */
        {
                // Always -1, whatever the stored blockSize holds.
                return (-1);
        }

        public String getFeedbackMode ()
        {
                return ("ECB");
        }


        public byte[] getIV ()
        /*
        ******************************************************************
        *
        *  NAME
        *      getIV - returns a copy of the initialisation vector
        *              associated with the current object.
        *  DESCRIPTION
        *      ECB does not need an initialization vector, so return null.
        *
        *****************************************************************
        */
        {
                // Always null, so callers must not assume an IV array comes back.
                return (null);
        }


        public int getIVLength ()
        /*
        ******************************************************************
        *
        *  NAME
        *      getIVLength : get Initialisation Vector length
        *  DESCRIPTION
        *      ECB doesnt need an IV
        *
        *****************************************************************
        */
        {
                // Zero, matching IVRequired returning false.
                return (0);
        }



        public int getIVSize (int dataSize)
         /*
        ******************************************************************
        *
        *  NAME
        *      getIVSize : get IV input buffer size.
        *  DESCRIPTION
        *      This implements a required operation.
        *
        *****************************************************************
        */
        {
                // Zero for any dataSize, since no IV bytes are ever read or written.
                return (0);
        }

        void setBlockSize (int theBlockSize)
        /*
        ******************************************************************
        *
        *  NAME
        *      setBlockSize : set block size
        *  DESCRIPTION
        *
        *****************************************************************
        */
        {
                this.blockSize = theBlockSize;
        }

        /**
         * Accepts and ignores any input, so callers can treat all feedback modes alike.
         */
        public void setIV (byte ivValue[], int ivValueOffset, int ivValueLength)
        /*
        ******************************************************************
        *
        *  NAME
        *      setIV - sets the initialization vector for feedback modes
        *              that require it.
        *  DESCRIPTION
        *      ECB mode doesnt require an IV.
        *
        *****************************************************************
        */
        {
                // Doesnt do anything since ECB mode doesnt require an IV.
        }
}
