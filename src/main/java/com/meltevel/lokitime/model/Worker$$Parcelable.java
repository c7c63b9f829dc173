/*
 * Flattens a Worker into an Android Parcel and rebuilds it, so a Worker can be passed anywhere
 * Android accepts a Parcelable. writeToParcel hands the wrapped Worker to the static write, and
 * CREATOR.createFromParcel calls the static read and wraps the result. Each record starts with the
 * object's identity hash. write keeps the identities it has already written in a set, and read
 * maps them to the instances it has rebuilt, so a repeated instance is written as its identity
 * alone and read back as the same object. After the identity come a presence flag and the fields
 * in one fixed order, which read must consume in exactly that order; each boxed number carries its
 * own null marker.
 */
package com.meltevel.lokitime.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Wraps one Worker and acts both as the Parcelable that the platform handles and as the
 * ParcelWrapper through which getParcel hands the Worker back.
 */
public class Worker$$Parcelable implements Parcelable, ParcelWrapper<Worker> {
    /**
     * Android finds this static field named CREATOR by reflection to rebuild instances, so it must
     * stay public, static and non-null.
     */
    public static final Creator$$0 CREATOR = new Creator$$0();
    /**
     * May be null, in which case write emits identity 0 followed by the -1 absent flag.
     */
    private Worker worker;

    /**
     * Keeps the reference as given; write reads the same object later.
     */
    public Worker$$Parcelable(Worker worker) {
        this.worker = worker;
    }

    /**
     * Starts each top-level write with a fresh visited set, so identity tracking never carries
     * over between separate writeToParcel calls.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        write(this.worker, parcel, flags, new HashSet<Integer>());
    }

    /**
     * Each field is written by type. A String goes through writeString and an int is written
     * directly. A boolean is written as 1 or 0. A boxed Long or Integer is written as marker 1
     * plus its value, or as a lone -1. Example: check_out = null writes only -1, while check_in =
     * 1000 writes 1 and then 1000L.
     */
    public static void write(Worker worker, Parcel parcel, int flags, Set<Integer> visitedSet) {
        // identityHashCode returns 0 for null, so a null worker still gets an identity slot, which
        // read depends on.
        int identity = System.identityHashCode(worker);
        parcel.writeInt(identity);
        // A worker already in visitedSet contributes only its identity, and read resolves that
        // back to the instance it built the first time it saw it.
        if(!visitedSet.contains(Integer.valueOf(identity))) {
            visitedSet.add(Integer.valueOf(identity));
            if(worker == null) {
                // read checks this flag before reading any field.
                parcel.writeInt(-1);
            } else {
                // From here on, the order of the writes is the wire format. Adding, removing or
                // reordering a field needs the same change in read, or every later value is
                // misread.
                parcel.writeInt(1);
                parcel.writeString(worker.attendance_id);
                parcel.writeString(worker.user_name);
                // A Parcel long cannot express null, so an int marker precedes each boxed value;
                // only the marker's sign matters to read.
                if(worker.total_personal_time == null) {
                    parcel.writeInt(-1);
                } else {
                    parcel.writeInt(1);
                    parcel.writeLong(worker.total_personal_time.longValue());
                }

                // Primitive ints have no marker because they can never be null.
                parcel.writeInt(worker.type);
                if(worker.lunch_end == null) {
                    parcel.writeInt(-1);
                } else {
                    parcel.writeInt(1);
                    parcel.writeLong(worker.lunch_end.longValue());
                }

                if(worker.total_break_evening == null) {
                    parcel.writeInt(-1);
                } else {
                    parcel.writeInt(1);
                    parcel.writeLong(worker.total_break_evening.longValue());
                }

                if(worker.personal_time_start == null) {
                    parcel.writeInt(-1);
                } else {
                    parcel.writeInt(1);
                    parcel.writeLong(worker.personal_time_start.longValue());
                }

                if(worker.check_out == null) {
                    parcel.writeInt(-1);
                } else {
                    parcel.writeInt(1);
                    parcel.writeLong(worker.check_out.longValue());
                }

                if(worker.break_morning_end == null) {
                    parcel.writeInt(-1);
                } else {
                    parcel.writeInt(1);
                    parcel.writeLong(worker.break_morning_end.longValue());
                }

                parcel.writeString(worker.pin);
                if(worker.total_business_trip == null) {
                    parcel.writeInt(-1);
                } else {
                    parcel.writeInt(1);
                    parcel.writeLong(worker.total_business_trip.longValue());
                }

                parcel.writeString(worker.id);
                if(worker.personal_time_end == null) {
                    parcel.writeInt(-1);
                } else {
                    parcel.writeInt(1);
                    parcel.writeLong(worker.personal_time_end.longValue());
                }

                if(worker.total_lunch == null) {
                    parcel.writeInt(-1);
                } else {
                    parcel.writeInt(1);
                    parcel.writeLong(worker.total_lunch.longValue());
                }

                parcel.writeString(worker.first_name);
                if(worker.total_sick_leave == null) {
                    parcel.writeInt(-1);
                } else {
                    parcel.writeInt(1);
                    parcel.writeLong(worker.total_sick_leave.longValue());
                }

                if(worker.break_evening_start == null) {
                    parcel.writeInt(-1);
                } else {
                    parcel.writeInt(1);
                    parcel.writeLong(worker.break_evening_start.longValue());
                }

                if(worker.sick_leave_end == null) {
                    parcel.writeInt(-1);
                } else {
                    parcel.writeInt(1);
                    parcel.writeLong(worker.sick_leave_end.longValue());
                }

                // read turns only 1 back into true.
                parcel.writeInt(worker.isBusy?1:0);
                parcel.writeString(worker.card_number);
                if(worker.check_in == null) {
                    parcel.writeInt(-1);
                } else {
                    parcel.writeInt(1);
                    parcel.writeLong(worker.check_in.longValue());
                }

                if(worker.break_morning_start == null) {
                    parcel.writeInt(-1);
                } else {
                    parcel.writeInt(1);
                    parcel.writeLong(worker.break_morning_start.longValue());
                }

                parcel.writeString(worker.last_name);
                parcel.writeInt(worker.from_roster);
                if(worker.business_trip_end == null) {
                    parcel.writeInt(-1);
                } else {
                    parcel.writeInt(1);
                    parcel.writeLong(worker.business_trip_end.longValue());
                }

                if(worker.total_break_morning == null) {
                    parcel.writeInt(-1);
                } else {
                    parcel.writeInt(1);
                    parcel.writeLong(worker.total_break_morning.longValue());
                }

                if(worker.business_trip_start == null) {
                    parcel.writeInt(-1);
                } else {
                    parcel.writeInt(1);
                    parcel.writeLong(worker.business_trip_start.longValue());
                }

                if(worker.break_evening_end == null) {
                    parcel.writeInt(-1);
                } else {
                    parcel.writeInt(1);
                    parcel.writeLong(worker.break_evening_end.longValue());
                }

                // isBreak is an Integer, so its value goes out through writeInt rather than
                // writeLong, and read has to use readInt for it.
                if(worker.isBreak == null) {
                    parcel.writeInt(-1);
                } else {
                    parcel.writeInt(1);
                    parcel.writeInt(worker.isBreak.intValue());
                }

                if(worker.lunch_start == null) {
                    parcel.writeInt(-1);
                } else {
                    parcel.writeInt(1);
                    parcel.writeLong(worker.lunch_start.longValue());
                }

                if(worker.sick_leave_start == null) {
                    parcel.writeInt(-1);
                } else {
                    parcel.writeInt(1);
                    parcel.writeLong(worker.sick_leave_start.longValue());
                }

            }
        }
    }

    /**
     * The parcel holds no file descriptors, so the content bitmask is 0.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the wrapped reference itself, which is null if the parcel carried a null Worker.
     */
    public Worker getParcel() {
        return this.worker;
    }

    /**
     * Reverses write. identityMap holds every identity seen during this top-level read. For an
     * identity already mapped, the stored instance is returned without consuming more data, which
     * matches write emitting only the identity for repeats. Returns null when the absent flag was
     * written.
     */
    public static Worker read(Parcel parcel, Map<Integer, Object> identityMap) {
        Worker worker = null;
        int identity = parcel.readInt();
        // The value is fetched before the containsKey test because a key mapped to null has to be
        // told apart from a missing key.
        Object existingInstance = identityMap.get(Integer.valueOf(identity));
        if(identityMap.containsKey(Integer.valueOf(identity))) {
            worker = (Worker)existingInstance;
            // A null entry under a nonzero identity marks an instance that is still being built,
            // which is a reference loop the reader cannot resolve. Identity 0 is the null worker
            // and is legitimately mapped to null.
            if(worker == null && identity != 0) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
        } else if(parcel.readInt() == -1) {
            // The identity is recorded as null so that later repeats of it also resolve to null.
            identityMap.put(Integer.valueOf(identity), (Object)null);
        } else {
            // A null placeholder is registered before construction, and the loop check above
            // relies on it; the real instance replaces it right after the Worker is created.
            identityMap.put(Integer.valueOf(identity), (Object)null);
            worker = new Worker();
            // The instance is registered before its fields are read, so it is the object that
            // later repeats of this identity resolve to.
            identityMap.put(Integer.valueOf(identity), worker);
            worker.attendance_id = parcel.readString();
            worker.user_name = parcel.readString();
            // a negative marker means the boxed value was null
            int marker = parcel.readInt();
            Long totalPersonalTime;
            if(marker < 0) {
                totalPersonalTime = null;
            } else {
                totalPersonalTime = Long.valueOf(parcel.readLong());
            }

            worker.total_personal_time = totalPersonalTime;
            // Matches the unmarked writeInt in write; reading a marker here would shift every
            // later field.
            worker.type = parcel.readInt();
            marker = parcel.readInt();
            Long value;
            if(marker < 0) {
                value = null;
            } else {
                value = Long.valueOf(parcel.readLong());
            }

            worker.lunch_end = value;
            marker = parcel.readInt();
            if(marker < 0) {
                value = null;
            } else {
                value = Long.valueOf(parcel.readLong());
            }

            worker.total_break_evening = value;
            marker = parcel.readInt();
            if(marker < 0) {
                value = null;
            } else {
                value = Long.valueOf(parcel.readLong());
            }

            worker.personal_time_start = value;
            marker = parcel.readInt();
            if(marker < 0) {
                value = null;
            } else {
                value = Long.valueOf(parcel.readLong());
            }

            worker.check_out = value;
            marker = parcel.readInt();
            if(marker < 0) {
                value = null;
            } else {
                value = Long.valueOf(parcel.readLong());
            }

            worker.break_morning_end = value;
            worker.pin = parcel.readString();
            marker = parcel.readInt();
            if(marker < 0) {
                value = null;
            } else {
                value = Long.valueOf(parcel.readLong());
            }

            worker.total_business_trip = value;
            worker.id = parcel.readString();
            marker = parcel.readInt();
            if(marker < 0) {
                value = null;
            } else {
                value = Long.valueOf(parcel.readLong());
            }

            worker.personal_time_end = value;
            marker = parcel.readInt();
            if(marker < 0) {
                value = null;
            } else {
                value = Long.valueOf(parcel.readLong());
            }

            worker.total_lunch = value;
            worker.first_name = parcel.readString();
            marker = parcel.readInt();
            if(marker < 0) {
                value = null;
            } else {
                value = Long.valueOf(parcel.readLong());
            }

            worker.total_sick_leave = value;
            marker = parcel.readInt();
            if(marker < 0) {
                value = null;
            } else {
                value = Long.valueOf(parcel.readLong());
            }

            worker.break_evening_start = value;
            marker = parcel.readInt();
            if(marker < 0) {
                value = null;
            } else {
                value = Long.valueOf(parcel.readLong());
            }

            worker.sick_leave_end = value;
            // Any value other than 1 reads as false.
            worker.isBusy = parcel.readInt() == 1;
            worker.card_number = parcel.readString();
            marker = parcel.readInt();
            if(marker < 0) {
                value = null;
            } else {
                value = Long.valueOf(parcel.readLong());
            }

            worker.check_in = value;
            marker = parcel.readInt();
            if(marker < 0) {
                value = null;
            } else {
                value = Long.valueOf(parcel.readLong());
            }

            worker.break_morning_start = value;
            worker.last_name = parcel.readString();
            // Another plain int with no marker, mirroring write.
            worker.from_roster = parcel.readInt();
            marker = parcel.readInt();
            if(marker < 0) {
                value = null;
            } else {
                value = Long.valueOf(parcel.readLong());
            }

            worker.business_trip_end = value;
            marker = parcel.readInt();
            if(marker < 0) {
                value = null;
            } else {
                value = Long.valueOf(parcel.readLong());
            }

            worker.total_break_morning = value;
            marker = parcel.readInt();
            if(marker < 0) {
                value = null;
            } else {
                value = Long.valueOf(parcel.readLong());
            }

            worker.business_trip_start = value;
            marker = parcel.readInt();
            if(marker < 0) {
                value = null;
            } else {
                value = Long.valueOf(parcel.readLong());
            }

            worker.break_evening_end = value;
            marker = parcel.readInt();
            Integer isBreakValue;
            if(marker < 0) {
                isBreakValue = null;
            } else {
                // Read with readInt to match the writeInt that write uses for isBreak; readLong
                // here would misalign every field after it.
                isBreakValue = Integer.valueOf(parcel.readInt());
            }

            worker.isBreak = isBreakValue;
            marker = parcel.readInt();
            if(marker < 0) {
                value = null;
            } else {
                value = Long.valueOf(parcel.readLong());
            }

            worker.lunch_start = value;
            marker = parcel.readInt();
            if(marker < 0) {
                value = null;
            } else {
                value = Long.valueOf(parcel.readLong());
            }

            worker.sick_leave_start = value;
        }

        // Returns a freshly rebuilt Worker, an instance built earlier in this read, or null.
        return worker;
    }

    /**
     * The Parcelable.Creator that Android reaches through the CREATOR field.
     */
    public static final class Creator$$0 implements Parcelable.Creator<Worker$$Parcelable> {

        /**
         * Each call uses a new identity map, mirroring the new visited set in writeToParcel, so
         * identities from one parcel never leak into another.
         */
        public Worker$$Parcelable createFromParcel(Parcel parcel) {
            return new Worker$$Parcelable(Worker$$Parcelable.read(parcel, new HashMap<Integer, Object>()));
        }

        /**
         * Returns an array of the requested size with every slot null, as the Creator contract
         * expects.
         */
        public Worker$$Parcelable[] newArray(int size) {
            return new Worker$$Parcelable[size];
        }
    }
}
