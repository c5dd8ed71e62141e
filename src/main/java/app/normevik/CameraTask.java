/*
 * Runs one background job for the camera service, chosen by type. Type 0 refreshes the account
 * entitlement every 30 s. Type 1 finds a desktop and keeps running camera sessions with it. Type 2
 * starts capture, and any other type restarts capture. Each task keeps the generation it was
 * created for and stops, or does nothing, once service.generation (captureGeneration for type 2)
 * no longer matches, so tasks from an earlier start cannot act on a later one.
 */
package app.normevik;

import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.normevik.mobile.CameraService;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.UUID;

public final class CameraTask implements Runnable {
   public final int type;
   public final CameraService service;
   public final int generation;

   public CameraTask(CameraService service, int generation, int type) {
      this.type = type;
      this.service = service;
      this.generation = generation;
   }

   @Override
   public final void run() {
      switch(this.type) {
         case 0:
            // Refresh the entitlement periodically while this generation is active.
            while (service.active && generation == service.generation) {
               try {
                  // Refreshes only when configured and signed in. Errors, including a rejected or
                  // stale entitlement, are ignored and retried next round, while the current
                  // premium state lapses on its own deadline.
                  if (AccountManager.isConfigured() && AccountManager.hasSession()) {
                     AccountManager.applyEntitlement(AccountManager.sendRequest("/v1/entitlement", "GET", null, true));
                  }
               } catch (Exception ignored) {
               }
               try {
                  Thread.sleep(30000L);
               } catch (InterruptedException ignored) {
               }
            }
            break;
         case 1:
            // Each pass reuses service.connectedDesktop when it is set. Otherwise it probes USB,
            // then the local network. A normal return from runSession loops back after the 600 ms
            // pause.
            while (service.active && generation == service.generation) {
               try {
                  CameraService.state = "Procurando Windows…";
                  Desktop desktop = service.connectedDesktop;
                  if (desktop == null) {
                     // First try a desktop reachable on the loopback address (USB connection).
                     try (Socket socket = new Socket()) {
                        // The loopback probe allows 350 ms to connect and expects a one-line reply
                        // of NORMEVIK_SERVER/2, an id and a Base64 name. Any error or any other
                        // reply leaves desktop null.
                        socket.connect(new InetSocketAddress("127.0.0.1", 4175), 350);
                        socket.setSoTimeout(1200);
                        Socket channel = service.wrapSocket(socket, null);
                        channel.setSoTimeout(3000);
                        channel.getOutputStream().write("NORMEVIK_INFO/2\n".getBytes("US-ASCII"));
                        String[] parts = CameraService.readLine(channel.getInputStream()).split(" ");
                        if (parts.length == 3 && parts[0].equals("NORMEVIK_SERVER/2")) {
                           desktop = new Desktop(parts[1], "127.0.0.1", new String(Base64.decode(parts[2], Base64.DEFAULT), "UTF-8"));
                        }
                     } catch (Exception ignored) {
                        desktop = null;
                     }
                     if (desktop == null) {
                        // Otherwise broadcast a discovery request on the local network.
                        String nonce = UUID.randomUUID().toString().replace("-", "");
                        byte[] request = ("NORMEVIK_DISCOVER/2 " + nonce).getBytes("US-ASCII");
                        ArrayList<Desktop> found = new ArrayList<>();
                        try (DatagramSocket socket = new DatagramSocket()) {
                           socket.setBroadcast(true);
                           socket.setSoTimeout(500);
                           // The set keeps each target only once when the global broadcast and an
                           // interface's broadcast address coincide. A failed send to one target
                           // does not stop the others.
                           HashSet<InetAddress> targets = new HashSet<>();
                           targets.add(InetAddress.getByName("255.255.255.255"));
                           Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                           while (interfaces != null && interfaces.hasMoreElements()) {
                              for (InterfaceAddress address : interfaces.nextElement().getInterfaceAddresses()) {
                                 if (address.getBroadcast() != null) {
                                    targets.add(address.getBroadcast());
                                 }
                              }
                           }
                           for (InetAddress address : targets) {
                              try {
                                 socket.send(new DatagramPacket(request, request.length, address, 4177));
                              } catch (IOException ignored) {
                              }
                           }
                           // Replies are gathered for 1.8 s. The 500 ms receive timeout lets the
                           // loop recheck the deadline and service.active between packets.
                           long deadline = SystemClock.elapsedRealtime() + 1800L;
                           while (service.active && SystemClock.elapsedRealtime() < deadline) {
                              byte[] buffer = new byte[512];
                              DatagramPacket packet = new DatagramPacket(buffer, 512);
                              try {
                                 socket.receive(packet);
                              } catch (SocketTimeoutException ignored) {
                                 continue;
                              }
                              String[] parts = new String(buffer, 0, packet.getLength(), "US-ASCII").split(" ");
                              // A reply must have five space-separated fields, echo the nonce and
                              // advertise port 4175. A malformed id or name throws here and ends
                              // the whole pass through the outer catch.
                              if (parts.length == 5 && parts[0].equals("NORMEVIK_HERE/2") && parts[1].equals(nonce)
                                      && parts[3].equals("4175")) {
                                 // The desktop id must be a valid UUID.
                                 UUID.fromString(parts[2]);
                                 Desktop candidate = new Desktop(parts[2], packet.getAddress().getHostAddress(),
                                         new String(Base64.decode(parts[4], Base64.DEFAULT), "UTF-8"));
                                 // Duplicate replies from one desktop, such as via two broadcast
                                 // addresses, keep only the first address seen.
                                 boolean known = false;
                                 for (Desktop existing : found) {
                                    if (existing.id.equals(candidate.id)) {
                                       known = true;
                                    }
                                 }
                                 if (!known) {
                                    found.add(candidate);
                                 }
                              }
                           }
                        }
                        // Prefer the paired desktop; a single answer is accepted on first pairing.
                        String saved = service.prefs.getString("desktop", "");
                        for (Desktop candidate : found) {
                           if (candidate.id.equals(saved)) {
                              desktop = candidate;
                              break;
                           }
                        }
                        if (desktop == null) {
                           // Example: with no saved id and replies from two desktops, the pass
                           // throws and shows that message. With no replies, desktop stays null.
                           if (found.size() == 1) {
                              desktop = found.get(0);
                           } else if (found.size() > 1) {
                              throw new IOException("Mais de um NormeVik encontrado. Feche os outros desktops no primeiro pareamento.");
                           }
                        }
                     }
                  }
                  // Checked after the slow discovery, so a stopped or replaced task exits before
                  // it starts a session.
                  if (!service.active || generation != service.generation) {
                     return;
                  }
                  if (desktop == null) {
                     // The continue skips the 600 ms pause below, so the wait here is exactly 1.5
                     // s.
                     CameraService.information = "Abra NormeVik no computador. Use a rede local ou conecte e autorize o cabo USB.";
                     Thread.sleep(1500L);
                     continue;
                  }
                  service.runSession(desktop, generation);
               } catch (Exception e) {
                  // Clearing connectedDesktop forces the next pass to rediscover. The exception
                  // message, or a network hint when it has none, is shown as information.
                  if (service.active) {
                     service.connectedDesktop = null;
                     Log.w("NormeVik", "Conexão interrompida: " + e.getClass().getSimpleName());
                     CameraService.state = "Reconectando…";
                     CameraService.information = e.getMessage() == null ? "Verifique a rede local." : e.getMessage();
                  }
               }
               try {
                  Thread.sleep(600L);
               } catch (InterruptedException ignored) {
               }
            }
            break;
         case 2:
            if (service.active && service.captureGeneration == generation) {
               service.startCapture();
            }
            break;
         default:
            if (service.active && generation == service.generation) {
               service.stopCapture();
               service.restartedAt = SystemClock.elapsedRealtime();
               service.startCapture();
            }
      }

   }
}
