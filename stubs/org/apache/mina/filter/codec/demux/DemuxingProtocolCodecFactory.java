// Stands in for the network library's DemuxingProtocolCodecFactory (org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory):
// per session, a decoder that gathers the received bytes and picks the registered MessageDecoder that finds them decodable,
// and an encoder that picks the registered MessageEncoder by the written message's type.
package org.apache.mina.filter.codec.demux;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class DemuxingProtocolCodecFactory implements ProtocolCodecFactory
{
	private final List<Class> decoderTypes = new ArrayList<Class>();
	private final List<Class> encoderTypes = new ArrayList<Class>();

	public void register(Class type)
	{
		if (MessageDecoder.class.isAssignableFrom(type))
			decoderTypes.add(type);
		if (MessageEncoder.class.isAssignableFrom(type))
			encoderTypes.add(type);
		if (!MessageDecoder.class.isAssignableFrom(type) && !MessageEncoder.class.isAssignableFrom(type))
			throw new IllegalArgumentException("Unregisterable type: " + type);
	}

	public ProtocolEncoder getEncoder() throws Exception
	{
		final List<MessageEncoder> encoders = new ArrayList<MessageEncoder>();
		for (Class type : encoderTypes)
			encoders.add((MessageEncoder)type.getDeclaredConstructor().newInstance());
		return new ProtocolEncoder()
		{
			public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
			{
				for (Class type = message.getClass(); type != null; type = type.getSuperclass())
					for (MessageEncoder encoder : encoders)
						if (encoder.getMessageTypes().contains(type))
						{
							encoder.encode(session, message, out);
							return;
						}
				for (MessageEncoder encoder : encoders)
					for (Object type : encoder.getMessageTypes())
						if (((Class)type).isInstance(message))
						{
							encoder.encode(session, message, out);
							return;
						}
				throw new IllegalArgumentException("No message encoder found for message: " + message);
			}
		};
	}

	public ProtocolDecoder getDecoder() throws Exception
	{
		final List<MessageDecoder> decoders = new ArrayList<MessageDecoder>();
		for (Class type : decoderTypes)
			decoders.add((MessageDecoder)type.getDeclaredConstructor().newInstance());
		return new ProtocolDecoder()
		{
			private byte[] pending = new byte[0];
			private MessageDecoder current = null;

			public void decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
			{
				byte[] joined = new byte[pending.length + in.remaining()];
				System.arraycopy(pending, 0, joined, 0, pending.length);
				in.get(joined, pending.length, joined.length - pending.length);
				pending = joined;
				try
				{
					while (pending.length > 0 && decodeOne(session, out))
						;
				}
				finally
				{
					if (session instanceof BaseIoSession)
						((BaseIoSession)session).setMessageBytesWaiting(pending.length);
				}
			}

			private boolean decodeOne(IoSession session, ProtocolDecoderOutput out) throws Exception
			{
				if (current == null)
				{
					int notOk = 0;
					for (MessageDecoder decoder : decoders)
					{
						MessageDecoderResult result = decoder.decodable(session, ByteBuffer.wrap(pending.clone()));
						if (result == MessageDecoderResult.OK)
						{
							current = decoder;
							break;
						}
						if (result == MessageDecoderResult.NOT_OK)
							notOk++;
					}
					if (current == null)
					{
						if (notOk < decoders.size())
							return false;
						pending = new byte[0];
						throw new ProtocolDecoderException("No appropriate message decoder");
					}
				}
				ByteBuffer view = ByteBuffer.wrap(pending.clone());
				MessageDecoderResult result = current.decode(session, view, out);
				if (result == MessageDecoderResult.NEED_DATA)
					return false;
				current = null;
				if (result == MessageDecoderResult.NOT_OK)
				{
					pending = new byte[0];
					throw new ProtocolDecoderException("Message decoder returned NOT_OK");
				}
				int consumed = view.position();
				byte[] rest = new byte[pending.length - consumed];
				System.arraycopy(pending, consumed, rest, 0, rest.length);
				pending = rest;
				// A decode that returns OK but consumes no bytes only ends the loop here; the
				// library's cumulative decoder throws IllegalStateException in that case.
				return consumed > 0;
			}

			public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception
			{
				if (current != null)
					current.finishDecode(session, out);
			}
		};
	}
}
